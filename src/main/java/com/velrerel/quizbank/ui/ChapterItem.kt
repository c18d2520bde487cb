/*
 * Shows one chapter's mastery as a tappable card in a lazy list, with its wrong questions listed
 * under it when expanded. ChapterItem reads a shared set of expanded chapter ids to decide whether
 * its chapter is open. It passes ChapterSection a toggle that rewrites that set. Because the set
 * is held in MutableState, that write recomposes every item reading it. Tapping a wrong entry
 * reports its zero-based unit index through onOpenQuestion.
 */
package com.velrerel.quizbank.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velrerel.quizbank.ui.theme.QuizColors
import androidx.compose.runtime.MutableState

internal class ChapterItem(private val mastery: ChapterMastery, private val onOpenQuestion: (Int) -> Unit, private val expanded: MutableState<Set<String>>) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Open state is keyed by navId, so chapters sharing a navId expand and collapse together.
        val open = expanded.value.contains(mastery.navId)
        // Toggles this chapter's id in the set of expanded chapters
        val toggle: () -> Unit = { expanded.value = expanded.value.let { if (mastery.navId in it) it - mastery.navId else it + mastery.navId } }
        ChapterSection(mastery, open, toggle, onOpenQuestion)
    }
}

/** 一章的掌握度：章名、掌握度与错题数；展开后列出该章错题，点一条跳到那道题 */
@Composable
internal fun ChapterSection(mastery: ChapterMastery, open: Boolean, toggle: () -> Unit, onOpenQuestion: (Int) -> Unit) {
    // The clickable is on the whole card, so a tap anywhere on it, header included, toggles
    // expansion.
    Card(Modifier.fillMaxWidth().padding(vertical = 4.dp).clickable(onClick = toggle), RoundedCornerShape(12.dp),
        CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(mastery.name, Modifier.weight(1f), fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The wrong colour is used whenever at least one question is wrong, however high
                // the mastery figure is.
                Text("掌握 ${mastery.mastery}% · 错 ${mastery.wrong}/${mastery.total}",
                    color = if (mastery.wrong > 0) QuizColors.wrong else QuizColors.right, style = MaterialTheme.typography.labelSmall)
            }
            // Wrong items render only while open; a chapter with no wrong items shows just its
            // header even when expanded.
            if (open) for (w in mastery.wrongItems) {
                Column(Modifier.fillMaxWidth().clickable { onOpenQuestion(w.unitIndex) }.padding(top = 8.dp)) {
                    // unitIndex is zero-based and shown plus one, so index 0 displays as 1.
                    Text("${w.unitIndex + 1}. ${w.stem}", style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    // A blank chosen value is shown as a dash.
                    Text("你选 ${w.chosen.ifBlank { "—" }} · 正确 ${w.answer}", color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}
