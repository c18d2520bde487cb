/*
 * Shows a modal dialog that collects an error report on one question of a bank and sends it
 * through FeedbackRepo. Four pieces of remembered state drive it: kind picks which reason list is
 * shown, reason holds the chosen code, detail holds free text, and busy locks submission while the
 * network call runs. The tabs change kind and reset reason, and the chips set reason. Submit
 * launches a coroutine that sends the trimmed text, shows a toast, and closes the dialog only on
 * success. KindTab and ReasonChip are stateless visuals, and the two reason lists supply
 * label/code pairs whose first entry is the default.
 */
package com.velrerel.quizbank.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.velrerel.quizbank.api.FeedbackRepo
import com.velrerel.quizbank.data.ToastUtil
import kotlinx.coroutines.launch

/**
 * 题目反馈对话框：题干/选项/答案 的「题目纠错」，或 解析 的「解析纠错」。
 * 选择引导原因并填写补充说明后，经 [FeedbackRepo] 提交。
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FeedbackDialog(
    bankId: String,
    qid: String,
    appVersion: String,
    onClose: () -> Unit,
) {
    // 反馈类型：question=题目纠错（题干/选项/答案）| resolve=解析纠错
    var kind by remember { mutableStateOf("question") }
    // 当前选中的引导原因（code）。切 kind 时重置为该类型首项。
    var reason by remember { mutableStateOf(QUESTION_REASONS.first().code) }
    // No check requires text before submitting, so an empty or whitespace-only note is sent as an
    // empty string after trimming.
    var detail by remember { mutableStateOf("") }
    // Set before the coroutine starts and cleared when submit returns; while true, the confirm
    // button is disabled and outside taps cannot dismiss the dialog, so one tap sends at most one
    // request.
    var busy by remember { mutableStateOf(false) }
    // This scope belongs to the composition, so a submit still running when the dialog leaves
    // composition is cancelled with it.
    val scope = rememberCoroutineScope()
    // Captured here because the coroutine runs outside composable scope and still needs a context
    // for the toasts.
    val context = LocalContext.current
    // Recomputed on every recomposition from kind; for example, kind "resolve" yields the
    // four-entry list.
    val reasons = if (kind == "question") QUESTION_REASONS else RESOLVE_REASONS

    AlertDialog(
        // 提交中不响应外部关闭
        onDismissRequest = { if (!busy) onClose() },
        confirmButton = {
            TextButton(
                enabled = !busy,
                onClick = {
                    if (busy) return@TextButton
                    busy = true
                    scope.launch {
                        // kind, reason and detail are read from state when the coroutine starts;
                        // detail is trimmed, so "  typo " is sent as "typo".
                        val ok = FeedbackRepo.submit(bankId, qid, kind, reason, detail.trim(), appVersion)
                        // Cleared before branching so that on failure the button becomes enabled
                        // again and the user can retry.
                        busy = false
                        if (ok) {
                            ToastUtil.show(context, "已提交，感谢反馈")
                            // Closing happens only on success; on failure the dialog stays open
                            // with the user's choices and text kept.
                            onClose()
                        } else {
                            ToastUtil.show(context, "提交失败，请检查网络后重试")
                        }
                    }
                },
            ) { Text(if (busy) "提交中…" else "提交") }
        },
        dismissButton = {
            TextButton(onClick = onClose) { Text("取消") }
        },
        title = { Text("题目反馈") },
        text = {
            Column(Modifier.fillMaxWidth()) {
                // ── 反馈类型分段条 ──
                val segBg = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
                // The 3dp padding and spacing leave a margin of the translucent track around each
                // tab, so the selected tab's surface fill looks inset.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .background(segBg, RoundedCornerShape(10.dp))
                        .padding(3.dp),
                    horizontalArrangement = Arrangement.spacedBy(3.dp),
                ) {
                    // Each tab gets weight(1f), so the two tabs split the row width equally.
                    KindTab("题目纠错", kind == "question", Modifier.weight(1f)) {
                        kind = "question"; reason = QUESTION_REASONS.first().code
                    }
                    KindTab("解析纠错", kind == "resolve", Modifier.weight(1f)) {
                        kind = "resolve"; reason = RESOLVE_REASONS.first().code
                    }
                }
                Spacer(Modifier.height(12.dp))

                // ── 具体问题：引导原因单选 chip ──
                Text(
                    "具体问题",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(6.dp))
                // FlowRow 自动换行
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // A chip is selected when its code equals reason; because every tab switch
                    // resets reason to a code in the new list, exactly one chip is highlighted.
                    reasons.forEach { r ->
                        ReasonChip(r.label, selected = reason == r.code) { reason = r.code }
                    }
                }
                Spacer(Modifier.height(12.dp))

                // ── 补充说明 ──（300 字上限）
                OutlinedTextField(
                    value = detail,
                    onValueChange = { if (it.length <= 300) detail = it },
                    modifier = Modifier.fillMaxWidth(),
                    minLines = 2,
                    maxLines = 4,
                    textStyle = MaterialTheme.typography.bodySmall,
                    placeholder = {
                        Text("请说明哪里描述不对，并点一下您认为正确的选项 ✱")
                    },
                )
            }
        },
    )
}

/** 反馈类型分段条的单个 tab（选中态铺底色 + 加深字）。 */
@Composable
private fun KindTab(label: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // clickable comes after background and before padding, so the whole rounded box, padding
    // included, responds to taps.
    Box(
        modifier
            .background(
                if (selected) MaterialTheme.colorScheme.surface else Color.Transparent,
                RoundedCornerShape(8.dp),
            )
            .clickable(onClick = onClick)
            .padding(vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            style = MaterialTheme.typography.labelLarge,
            color = if (selected) MaterialTheme.colorScheme.onSurface
            else MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** 引导原因单选 chip（选中时主色描边 + 浅底填充）。 */
@Composable
private fun ReasonChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // Read once and reused for the border, the 12% alpha fill and the text colour, so all three
    // stay in the same hue.
    val primary = MaterialTheme.colorScheme.primary
    // RoundedCornerShape(50) rounds each corner by 50 percent of the size, which gives a pill
    // shape regardless of label width.
    Box(
        Modifier
            .border(1.dp, if (selected) primary else MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(50))
            .background(if (selected) primary.copy(alpha = 0.12f) else Color.Transparent, RoundedCornerShape(50))
            .clickable(onClick = onClick)
            .padding(horizontal = 11.dp, vertical = 6.dp),
    ) {
        Text(
            label,
            style = MaterialTheme.typography.labelMedium,
            color = if (selected) primary else MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * The first entry is the default reason when the dialog opens and when the question tab is chosen;
 * labels are only displayed, while codes are what gets submitted.
 */
private val QUESTION_REASONS = listOf(
    FbReason("题干错别字", "stem_typo"),
    FbReason("选项有误", "option_wrong"),
    FbReason("答案标错", "answer_wrong"),
    FbReason("配图/公式缺失", "media_missing"),
    FbReason("其他", "other"),
)
/**
 * The "other" code also appears in the question list, so the submitted kind is what tells the two
 * apart.
 */
private val RESOLVE_REASONS = listOf(
    FbReason("解析与答案不符", "resolve_mismatch"),
    FbReason("解析错别字", "resolve_typo"),
    FbReason("解析不完整", "resolve_incomplete"),
    FbReason("其他", "other"),
)
