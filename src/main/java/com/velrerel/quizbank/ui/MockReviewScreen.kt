/*
 * Shows the speaking-type items of a mock test one at a time for review, with an estimated total
 * score in the top bar. The speaking list is filtered from the items, idx selects the current one,
 * and the sims map holds a similarity per question id that feeds both the per-item estimate and
 * the total. The upload button can write a fixed similarity into sims, and the control bar moves
 * idx and leaves the screen after the last item. The dictionary and VIP dialogs are drawn outside
 * the Scaffold and are driven by dictWord and showVipLock.
 */
package com.velrerel.quizbank.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velrerel.quizbank.data.LType
import com.velrerel.quizbank.data.Repo
import com.velrerel.quizbank.data.Settings
import com.velrerel.quizbank.data.ToastUtil

@Composable
fun MockReviewScreen(items: List<MockItem>, onBack: () -> Unit, onOpenPronounce: (String, String) -> Unit) {
    val ctx = LocalContext.current
    // Only items whose type LType.isSpeaking accepts are reviewed, and the list is rebuilt only
    // when the items list changes.
    val speaking = remember(items) { items.filter { LType.isSpeaking(it.q.type) } }
    var idx by remember { mutableStateOf(0) }
    // Keyed by question id; a missing entry means no estimate yet and counts as zero.
    val sims = remember { mutableStateMapOf<String, Float>() }
    var showVipLock by remember { mutableStateOf(false) }
    var dictWord by remember { mutableStateOf<String?>(null) }
    // Each item adds similarity times its score, e.g. scores 20 and 30 with sims 0.85 and none
    // give 0.85·20 + 0 = 17.0.
    val estTotal = speaking.sumOf { it -> (sims[it.q.id] ?: 0f).toDouble() * it.score }

    Scaffold(topBar = { QuizTopBar("回顾", "预估总分 %.1f / 100 · 第 ${idx + 1} / ${speaking.size} 题".format(estTotal), onBack) },
        containerColor = MaterialTheme.colorScheme.background) { pad ->
        if (speaking.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(pad), contentAlignment = Alignment.Center) {
                Text("无会话题可回顾", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge)
            }
        } else {
            // idx stays within the list because the control bar callbacks stop at both ends.
            val item = speaking[idx]; val q = item.q
            val sim = sims[q.id]
            // Checked again on each recomposition, so both the upload check and hasRecording use
            // the file's current state.
            val recFile = pronounceRecordFile(ctx, q.id)
            Column(Modifier.fillMaxSize().padding(pad)) {
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(14.dp)) {
                    UngradedContent(q, { w -> dictWord = w })
                    Spacer(Modifier.height(14.dp))
                    // 0.85 on a 20-point item shows "85%" (truncated by toInt) and an estimate of
                    // 17.0.
                    if (sim != null) {
                        Text("相似度 ${(sim * 100).toInt()}% · 预估分 ${"%.1f".format(sim * item.score)}",
                            color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.height(14.dp))
                    }
                    // A successful upload sets the similarity to a fixed 0.85, which updates this
                    // item's estimate and the total.
                    Button(onClick = {
                        // 上传校正：仅 VIP 可用，否则弹出会员提示
                        if (!Settings.isVip()) showVipLock = true
                        else if (recFile.isFile) { sims[q.id] = 0.85f; ToastUtil.show(ctx, "上传成功，预估分已更新") }
                        else ToastUtil.show(ctx, "请先录音再上传")
                    }, modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.secondary)) {
                        Text("上传校正版 · 覆盖预估分（VIP）", fontWeight = FontWeight.SemiBold) }
                }
                // Back does nothing on the first item; forward on the last item calls onBack
                // instead of moving idx.
                ListeningControlBar(q, { if (idx > 0) idx-- }, { if (idx < speaking.size - 1) idx++ else onBack() },
                    onOpenPronounce, false, hasRecording = recFile.isFile)
            }
        }
    }
    // Repo.dict runs while the dialog is composed, and dismissing it clears dictWord to close it.
    dictWord?.let { w -> DictDialog(w, Repo.dict(w)) { dictWord = null } }
    // Both dismissing the dialog and pressing its button just reset the flag.
    if (showVipLock) AlertDialog(
        onDismissRequest = { showVipLock = false },
        confirmButton = { TextButton(onClick = { showVipLock = false }) { Text("知道了") } },
        title = { Text("VIP 功能") },
        text = { Text("上传校正仅对 VIP 开放") },
    )
}
