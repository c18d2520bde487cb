/*
 * Provides a floating support button that can be dragged sideways, and a bottom-sheet chat panel
 * for an AI assistant. The ball rests at the right edge of a full-width box and moves only
 * horizontally. A drag long enough to count as real sets a flag that stops the click that follows.
 * AiSheet keeps the conversation as a list in Compose state, appends each user turn, and sends the
 * whole list, the scene and any quiz context to AiApi.chat in a coroutine. It then appends the
 * reply or the error text. In general mode the panel also shows human-support contacts, with a
 * button that copies the WeChat ID.
 */
package com.velrerel.quizbank.ui

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velrerel.quizbank.api.AiApi
import com.velrerel.quizbank.data.ToastUtil
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import org.json.JSONObject

/** 人工客服联系方式（微信 / 邮箱 / 工作时间）。 */
private const val SUPPORT_WECHAT = "wx_support_demo"
private const val SUPPORT_EMAIL = "support@mail.example"
private const val SUPPORT_HOURS = "每天 9:00-21:00"

/** 客服悬浮球：点击打开客服面板，起始停靠右边缘。
 *  - 可横向拖动，拖动后松手不触发点击；
 *  - 只锁横向，Y 由调用方控制。 */
@Composable
fun SupportFloatingBall(onClick: () -> Unit) {
    val density = LocalDensity.current
    // Ball size in pixels must match the 48.dp size below; it sets both the right-hand clamp and
    // the drag threshold.
    val ballPx = with(density) { 48.dp.toPx() }
    val edgePadPx = with(density) { 16.dp.toPx() }
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        val containerW = constraints.maxWidth.toFloat()
        // Rightmost offset, with the ball flush against the right padding; for example, a 1080 px
        // width at density 3 gives 1080 - 144 - 48 = 888.
        val maxX = containerW - ballPx - edgePadPx
        // dx is the ball's left offset in pixels. Keying on containerW puts the ball back at the
        // right edge whenever the available width changes.
        var dx by remember(containerW) { mutableStateOf(maxX) }
        // Shared by the press detector, the drag detector and clickable; only onDragEnd can set it
        // true.
        var dragged by remember { mutableStateOf(false) }
        // The offset lambda is read at layout, so changing dx moves the ball without recomposing
        // the Box, and y stays at 0.
        Box(
            Modifier
                .offset { IntOffset(dx.roundToInt(), 0) }
                .size(48.dp)
                .clip(CircleShape)
                .background(Color(0xFF1E3A5F))
                // 每次按下先清掉上一次的拖动标记，拖完后的点击照常打开面板
                .pointerInput(Unit) { awaitEachGesture { awaitFirstDown(requireUnconsumed = false); dragged = false } }
                .pointerInput(containerW) {
                    // The drag distance is measured from the resting position maxX, not from where
                    // this drag began. Dragging from 888 to 700 gives 188 > 144 × 1.05 = 151.2, so
                    // the click is suppressed.
                    detectDragGestures(
                        onDragStart = { dragged = false },
                        onDragEnd = {
                            // 总位移超过约一个球宽才算真拖动，微颤仍视为点击
                            val totalDx = kotlin.math.abs(dx - maxX)
                            dragged = totalDx > ballPx * 1.05f
                            // 不做自动吸边：拖完留在当前位置
                        },
                        onDragCancel = { dragged = false },
                        onDrag = { change, drag ->
                            change.consume()
                            val nx = dx + drag.x
                            // 只允许横向拖动，保持 y=0，位置稳定
                            dx = nx.coerceIn(edgePadPx, maxX)
                        }
                    )
                }
                .clickable { if (!dragged) onClick() },
            contentAlignment = Alignment.Center
        ) {
            Text("客服", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * AI 客服面板，两种用法：
 *  - scene="support"：通用客服，通用问题随时问；
 *  - scene="quiz"：讲题模式，带当前题上下文 quizContext 只讲这题。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AiSheet(scene: String, quizContext: JSONObject? = null, onDismiss: () -> Unit) {
    // Coroutines launched here are cancelled when the sheet leaves composition, along with any
    // chat request still pending.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val listState = rememberLazyListState()
    val isQuizMode = scene == "quiz"
    // 开场引导语
    val msgs = remember {
        // The list starts with one assistant greeting chosen by mode, and this greeting is sent as
        // part of the history on every request.
        mutableStateOf(
            listOf(AiApi.Turn("assistant", if (isQuizMode) "这道题哪里没懂？我按航海实务给你讲。" else "有问题尽管问，App 使用、会员、兑换码、题目都能问。")),
        )
    }
    val input = remember { mutableStateOf("") }
    // True while a request is in flight; both the button's enabled state and the onClick guard
    // check it to block a second send.
    val sending = remember { mutableStateOf(false) }
    // Stays at -1 until the first successful reply stores reply.remaining.
    val remaining = remember { mutableStateOf(-1) }

    // Runs each time a message is appended. The > 1 check skips the greeting-only start, and
    // lastIndex points at the newest message, not at the "thinking" row after it.
    LaunchedEffect(msgs.value.size) {
        if (msgs.value.size > 1) listState.animateScrollToItem(msgs.value.lastIndex)
    }

    // ModalBottomSheet，高度约 70% 屏高
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState,
        containerColor = MaterialTheme.colorScheme.background) {
        // For example, a screenHeightDp of 800 gives a 560.dp panel.
        val panelHeight = (LocalConfiguration.current.screenHeightDp * 0.7f).dp
        Column(
            Modifier.fillMaxWidth().height(panelHeight).padding(horizontal = 16.dp),
        ) {
            Text(if (isQuizMode) "问问 AI" else "有问题？随时问", fontWeight = FontWeight.Bold, fontSize = 18.sp)
            Text(if (isQuizMode) "讲题模式 · 只讲这道题" else "AI 客服 · 24 小时在线",
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp,
                modifier = Modifier.padding(top = 2.dp))
            Spacer(Modifier.height(10.dp))
            // weight(1f) gives the list whatever height is left, so the input row and the contact
            // card stay on screen however long the chat grows.
            LazyColumn(Modifier.weight(1f), state = listState) {
                items(msgs.value) { m ->
                    val isUser = m.role == "user"
                    Box(Modifier.fillMaxWidth().padding(vertical = 4.dp),
                        contentAlignment = if (isUser) Alignment.CenterEnd else Alignment.CenterStart) {
                        Text(m.content, fontSize = 14.sp,
                            modifier = Modifier
                                .clip(RoundedCornerShape(12.dp))
                                .background(if (isUser) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surface)
                                .padding(10.dp),
                            color = if (isUser) Color.White else MaterialTheme.colorScheme.onSurface)
                    }
                }
                // A temporary trailing row shown only while sending is true; it disappears once
                // the reply or the error is appended.
                if (sending.value) item { Text("AI 在想…", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(8.dp)) }
            }
            Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Every edit, pasting included, is cut to its first 500 characters.
                OutlinedTextField(input.value, { input.value = it.take(500) },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text(if (isQuizMode) "这道题还不懂？" else "有问题尽管问…") },
                    singleLine = true, shape = RoundedCornerShape(12.dp))
                Spacer(Modifier.width(8.dp))
                // The input is cleared and the user turn appended before the launch, so msgs.value
                // read inside the coroutine already holds the new question.
                TextButton(onClick = {
                    val text = input.value.trim(); if (text.isEmpty() || sending.value) return@TextButton
                    input.value = ""
                    msgs.value = msgs.value + AiApi.Turn("user", text)
                    sending.value = true
                    scope.launch {
                        // Returns a Result. On success the reply text and the remaining count are
                        // stored; on failure the exception message, or a fixed fallback, is shown
                        // as an assistant turn.
                        val r = AiApi.chat(scene, msgs.value, quizContext)
                        r.onSuccess { reply ->
                            msgs.value = msgs.value + AiApi.Turn("assistant", reply.text)
                            remaining.value = reply.remaining
                        }.onFailure { e ->
                            msgs.value = msgs.value + AiApi.Turn("assistant", e.message ?: "网络不太好，稍后再试")
                        }
                        // Reached on both success and failure, which re-enables the send button.
                        sending.value = false
                    }
                }, enabled = !sending.value && input.value.isNotBlank()) {
                    Text("发送")
                }
            }
            // 人工客服联系方式（仅通用模式）
            if (!isQuizMode) {
                // Shown only in general mode; quiz mode has just the chat.
                Column(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                        .background(MaterialTheme.colorScheme.surface).padding(12.dp)
                ) {
                    Text("人工客服", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(6.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("微信  $SUPPORT_WECHAT", fontSize = 13.sp)
                        Spacer(Modifier.width(8.dp))
                        Text("复制", color = MaterialTheme.colorScheme.primary, fontSize = 13.sp,
                            modifier = Modifier.clip(RoundedCornerShape(6.dp)).clickable {
                                // The as? cast gives null if the service is not a
                                // ClipboardManager. Nothing is copied then, but the toast below
                                // still appears.
                                val cm = context.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as? ClipboardManager
                                cm?.setPrimaryClip(ClipData.newPlainText("客服微信", SUPPORT_WECHAT))
                                ToastUtil.show(context, "客服微信已复制")
                            }.padding(horizontal = 6.dp, vertical = 2.dp))
                    }
                    Text("邮箱  $SUPPORT_EMAIL", fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
                    Text("时间  $SUPPORT_HOURS", fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
                }
            }
            Spacer(Modifier.height(12.dp))
        }
    }
}
