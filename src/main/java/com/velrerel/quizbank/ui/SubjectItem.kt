package com.velrerel.quizbank.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velrerel.quizbank.data.BankInfo

/**
 * One subject header row in a lazy list. Clicking flips this subject's entry in openSubjects,
 * keyed by def.key.
 */
internal class SubjectItem(
    private val def: SubjectDef,
    private val bs: List<BankInfo>,
    private val isOpen: Boolean,
    private val openSubjects: SnapshotStateMap<String, Boolean>,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
                    // The click stores the negation of the isOpen value given at construction, not
                    // the value currently in the map.
                    SubjectRow(
                        def = def,
                        bs = bs,
                        open = isOpen,
                        onClick = { openSubjects[def.key] = !isOpen },
                    )
                    // Smaller gap below an expanded subject than below a collapsed one.
                    Spacer(Modifier.height(if (isOpen) 4.dp else 9.dp))
    }
}
