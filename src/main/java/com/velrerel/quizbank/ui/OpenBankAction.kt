/*
 * A reusable click action: calling it passes the stored bank's bankId to onOpenBank.
 */
package com.velrerel.quizbank.ui

import com.velrerel.quizbank.data.BankInfo

internal class OpenBankAction(
    private val onOpenBank: (String) -> Unit,
    private val bank: BankInfo,
) : () -> Unit {
    override fun invoke() {
        onOpenBank(bank.bankId)
    }
}
