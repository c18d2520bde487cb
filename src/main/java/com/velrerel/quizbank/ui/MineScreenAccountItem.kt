/*
 * Builds the account card shown as a lazy list item from AccountInfo, routing a tap by login
 * state.
 */
package com.velrerel.quizbank.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.velrerel.quizbank.api.AccountInfo
import com.velrerel.quizbank.api.ProfileRepo
import com.velrerel.quizbank.api.TokenStore

// Opens the profile when logged in, otherwise the login screen.
private fun accountCardClick(acc: AccountInfo, onOpenProfile: () -> Unit, onOpenLogin: () -> Unit): () -> Unit {
    return {
        if (acc.loggedIn) onOpenProfile() else onOpenLogin()
    }
}

@Composable
internal fun LazyItemScope.MineScreenAccountItem(
    acc: AccountInfo,
    onOpenProfile: () -> Unit,
    onOpenLogin: () -> Unit,
) {
    AccountCard(
        loggedIn = acc.loggedIn,
        nick = acc.nickname,
        phone = if (acc.loggedIn) TokenStore.phone.takeLast(4) else "",
        avatar = acc.avatarUrl.ifBlank { ProfileRepo.current?.avatarUrl ?: "" },
        onClick = accountCardClick(acc, onOpenProfile, onOpenLogin),
    )
}
