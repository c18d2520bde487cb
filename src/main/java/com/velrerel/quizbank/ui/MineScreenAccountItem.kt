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
        nickname = acc.nickname,
        phoneTail = if (acc.loggedIn) TokenStore.getPhone().takeLast(4) else "",
        avatarUrl = acc.avatarUrl.ifBlank { ProfileRepo.getCurrent()?.avatarUrl ?: "" },
        onClick = accountCardClick(acc, onOpenProfile, onOpenLogin),
    )
}
