/*
 * Renders the VIP redeem card: a code field, a redeem button and a login hint, all driven by state
 * the caller passes in. Typed and pasted text both go through sanitizeCode before landing in
 * codeState, so the field only holds what that function returns. The button is enabled only while
 * busyState is false and the code is exactly 16 characters long. A tap hands every state holder,
 * the login callback and the coroutine scope to redeem, which owns the redeem flow.
 */
package com.velrerel.quizbank.ui

import android.content.ClipboardManager
import android.content.Context

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ContentPaste
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.velrerel.quizbank.api.Profile

import kotlinx.coroutines.CoroutineScope

/** VIP screen redeem card: code input, redeem button, login hint, and supporting message. */
@Composable
internal fun ColumnScope.VipRedeemCardContent(
    loggedIn: Boolean,
    ctx: Context,
    onOpenLogin: () -> Unit,
    scope: CoroutineScope,
    codeState: MutableState<String>,
    busyState: MutableState<Boolean>,
    profileState: MutableState<Profile?>,
    outcomeState: MutableState<RedeemOutcome>,
) {
    Column(Modifier.padding(16.dp)) {
      OutlinedTextField(
          value = codeState.value,
          onValueChange = { codeState.value = sanitizeCode(it) },
          modifier = Modifier.fillMaxWidth(),
          singleLine = true,
          label = { Text("兑换码") },
          placeholder = {
              Text(
                  text = "输入 16 位兑换码",
                  style = MaterialTheme.typography.bodyMedium,
                  color = MaterialTheme.colorScheme.onSurfaceVariant)
          },
          trailingIcon = {
              TextButton(
                  onClick = {
                      ctx.getSystemService(ClipboardManager::class.java)
                          ?.primaryClip?.getItemAt(0)?.text?.toString()?.let {
                              // A paste replaces the whole field rather than appending. If the
                              // clipboard service, the clip, its first item or its text is null,
                              // the chain stops and the current code is left unchanged.
                              codeState.value = sanitizeCode(it)
                          }
                  }) {
                  Icon(Icons.Rounded.ContentPaste, contentDescription = "粘贴", modifier = Modifier.size(16.dp))
                  Spacer(Modifier.width(4.dp))
                  Text("粘贴", style = MaterialTheme.typography.labelSmall)
              }
          },
          supportingText = {
              val n = codeState.value.length
              Text(
                  text = "$n / 16",
                  style = MaterialTheme.typography.labelSmall,
                  color = MaterialTheme.colorScheme.outline)
          },
          keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii),
          shape = RoundedCornerShape(12.dp))
      Spacer(Modifier.height(12.dp))
      // For example, 15 characters, or any length while busyState is true, disables the button,
      // which also blocks repeat taps. Being logged out does not disable it; loggedIn and
      // onOpenLogin go to redeem instead.
      val canRedeem = !busyState.value && codeState.value.length == 16
      Button(
          onClick = {
              redeem(loggedIn, ctx, onOpenLogin, scope, busyState, codeState, profileState, outcomeState)
          },
          modifier = Modifier.fillMaxWidth().height(48.dp),
          enabled = canRedeem,
          shape = RoundedCornerShape(12.dp),
          content = {
              if (busyState.value) {
                  // While busy, the spinner replaces the label at a fixed 18dp, so the button
                  // keeps its 48dp height.
                  CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
              } else {
                  Text("兑换 VIP", fontWeight = FontWeight.Bold)
              }
          })
      // The hint is shown only when logged out, directly under the button, which stays tappable.
      if (!loggedIn) {
          Text(
              text = "登录后可兑换",
              modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
              style = MaterialTheme.typography.labelSmall,
              color = MaterialTheme.colorScheme.onSurfaceVariant,
              textAlign = TextAlign.Center)
      }
    }
}
