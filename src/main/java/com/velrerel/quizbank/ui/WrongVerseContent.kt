/*
 * Draws the card shown after a wrong answer for one JudgementLine in Compose. WrongVerse decides
 * whether the card appears and builds a full-width rounded Card on the surface colour. It hands
 * the Card's ColumnScope to a WrongVerseContent, whose invoke operator stacks the verse text and
 * its optional extra lines inside that scope.
 */
package com.velrerel.quizbank.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velrerel.quizbank.domain.JudgementLine

/**
 * Card content for a verse line: the text, then its gloss and source when they are not blank.
 */
class WrongVerseContent(private val line: JudgementLine) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // The Card's ColumnScope becomes the receiver, so the inner Column is placed inside the
        // Card's own column.
        columnScope.apply {
            // One 14 dp inset frames all lines; the lines after the first add only a 6 dp top gap.
            Column(modifier = Modifier.padding(14.dp)) {
                Text(
                    text = line.text,
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.SemiBold,
                )
                val gloss = line.gloss
                if (gloss.isNotBlank()) {
                    Text(
                        text = gloss,
                        modifier = Modifier.padding(top = 6.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // The label is built before the blank check but shown only after it; a source
                // "Tang" displays as "——Tang".
                val sourceLabel = "——${line.source}"
                if (line.source.isNotBlank()) {
                    Text(
                        text = sourceLabel,
                        modifier = Modifier.padding(top = 6.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}

/** 答错时的判词卡；没有判词时不占位。 */
@Composable
internal fun WrongVerse(line: JudgementLine) {
    if (line.text.isBlank()) return
    Card(Modifier.fillMaxWidth(), RoundedCornerShape(12.dp), CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
        // A new WrongVerseContent is created on each recomposition and invoked with the Card's
        // scope as this.
        WrongVerseContent(line)(this)
    }
}
