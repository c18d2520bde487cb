/*
 * Bundles everything exchangeClick needs into a no-argument callback, so it can be passed straight
 * to a click handler. Invoking it forwards the captured flag, context, completion callback,
 * coroutine scope and four shared states unchanged.
 */
package com.velrerel.quizbank.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.velrerel.quizbank.api.Profile

import kotlinx.coroutines.CoroutineScope

private class ExchangeClickAction(
    private val enabled: Boolean,
    private val context: Context,
    private val onDone: () -> Unit,
    private val scope: CoroutineScope,
    private val codeState: MutableState<String>,
    private val busyState: MutableState<Boolean>,
    private val loadingState: MutableState<Boolean>,
    private val profileState: MutableState<Profile?>,
) : () -> Unit {

    override fun invoke() {
        // The arguments are passed by position, so their order must match exchangeClick's
        // parameter order.
        exchangeClick(
            enabled,
            context,
            onDone,
            scope,
            codeState,
            busyState,
            loadingState,
            profileState,
        )
    }
}
