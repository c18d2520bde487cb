package com.velrerel.quizbank.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velrerel.quizbank.data.BankInfo

/**
 * Draws the bank at a given index as a branch row with a 6dp gap below. Clicking it passes the
 * bankId to onOpenBank.
 */
internal class BankItem(
    private val items: List<BankInfo>,
    private val onOpenBank: (String) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
                    val b = items[index]
                    SubjectBranchRow(
                        bank = b,
                        onClick = { onOpenBank(b.bankId) },
                    )
                    Spacer(Modifier.height(6.dp))
    }
}
