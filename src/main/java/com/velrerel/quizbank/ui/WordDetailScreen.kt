/*
 * Builds the Compose screens for one word's details, a word-group summary and a flashcard back
 * face. WordDetailScreen looks up the entry for `word`, picks its examples once per entry and
 * passes them to WordDetailContent along with the index of the example being played. Tapping an
 * example goes through playEx, which records that index and asks WordAudio to play the sentence. A
 * gesture guide dialog appears until the user confirms it with "不再提醒" ticked, and that choice is
 * kept in shared preferences. A left swipe calls onBack, and the bottom button calls onNext, which
 * defaults to onBack.
 */
package com.velrerel.quizbank.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.velrerel.quizbank.data.WordEntry
import com.velrerel.quizbank.data.WordExample

/** 单个单词的详细信息 */
@Composable
fun WordDetailScreen(
    word: String,
    entries: Map<String, WordEntry>,
    all: List<WordEntry>,
    audio: WordAudio?,
    onBack: () -> Unit,
    onNext: () -> Unit = onBack
) {
    val ctx = LocalContext.current
    // The preferences handle is remembered so it is not looked up again on every recomposition.
    val prefs = remember { ctx.getSharedPreferences("word_ui_prefs", Context.MODE_PRIVATE) }

    var showGuide by remember {
        // The guide shows while the stored flag is absent or false. Dismissing it without the
        // checkbox hides it only for this composition, so it appears again the next time the
        // screen is entered.
        mutableStateOf(!prefs.getBoolean("detail_guide_seen", false))
    }
    // This is read only when "知道了" is pressed. Tapping outside the dialog closes it without
    // saving, even if the box is ticked.
    var dontAskAgain by remember { mutableStateOf(false) }

    val entry = entries[word]

    // 取前三句例句随机排序，同一词条只随机一次
    val wordKey = entry?.word
    // The key is the entry's word rather than the `word` parameter, and a missing entry gives an
    // empty list. Shuffling once per key keeps the order stable across recompositions, so
    // playingIndex keeps pointing at the same sentence. With five examples, the first three appear
    // in random order; with one, only that one appears.
    val examples = remember(wordKey) {
        entry?.examples?.take(3)?.shuffled() ?: emptyList()
    }

    // 播放状态：当前是第几个例句
    val playingIndex = remember(word) { mutableStateOf(-1) }

    if (showGuide) {
        AlertDialog(
            onDismissRequest = { showGuide = false },
            confirmButton = {
                TextButton(onClick = {
                    if (dontAskAgain) {
                        // The flag is written only when the checkbox is ticked, and apply() saves
                        // it asynchronously.
                        prefs.edit().putBoolean("detail_guide_seen", true).apply()
                    }
                    showGuide = false
                }) { Text("知道了") }
            },
            title = { Text("手势指引") },
            text = {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text("· 上下滑动：查看完整词条（考义 / 考频 / 例句 / 形近词 / 变形）",
                        style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(6.dp))
                    Text("· 左滑：直接关闭返回；底部「下一题」也可继续",
                        style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(6.dp))
                    Text("· 点任意一条例句：可重复听",
                        style = MaterialTheme.typography.bodyMedium)

                    Spacer(Modifier.height(10.dp))
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Checkbox(checked = dontAskAgain, onCheckedChange = { dontAskAgain = it })
                        Text("不再提醒", style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        )
    }

    Scaffold(
        topBar = { QuizTopBar(title = "词条详情", onBack = onBack) },
        containerColor = MaterialTheme.colorScheme.background
    ) { pad ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(pad)
                // 左滑返回
                .pointerInput(Unit) {
                    // acc sums the horizontal deltas of one drag, where negative means leftward,
                    // and it is reset when the drag ends. For example, moves of -80 and -70 total
                    // -150, which is below -140, so onBack fires. A total of -100 does nothing.
                    var acc = 0f
                    detectHorizontalDragGestures(
                        onDragEnd = {
                            if (acc < -140f) onBack()
                            acc = 0f
                        },
                        onHorizontalDrag = { _, d -> acc += d }
                    )
                }
        ) {
            // 顶部内容区域
            Box(modifier = Modifier.weight(1f)) {
                // playingIndex starts at -1 and is reset to -1 when `word` changes. Since -1
                // matches no row, nothing is highlighted until an example is tapped.
                WordDetailContent(
                    e = entry,
                    all = all,
                    playingIndex = playingIndex.value,
                    onPlay = { idx -> playEx(examples, audio, playingIndex, idx) },
                    examples = examples
                )
            }

            // 底部「下一题」按钮，始终固定在底部
            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp)) {
                // Unless the caller supplies onNext, this button behaves like back.
                Button(
                    onClick = onNext,
                    modifier = Modifier.fillMaxWidth().height(54.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary)
                ) {
                    Text("下一题")
                }
            }
        }
    }
}

/** 词条组摘要 */
@Composable
fun WordGroupSummary(groupCount: Int, onStart: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text("本组 $groupCount 个词", style = MaterialTheme.typography.headlineSmall, color = MaterialTheme.colorScheme.onSurface)
        Spacer(Modifier.height(20.dp))
        Button(
            onClick = onStart,
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary)
        ) {
            Text("进入学习")
        }
    }
}

/** 播放第 idx 句例句 */
private fun playEx(
    list: List<WordExample>,
    audio: WordAudio?,
    playingIndex: MutableState<Int>,
    idx: Int
) {
    // An index outside the list returns without changing the highlight or playing anything.
    val ex = list.getOrNull(idx) ?: return
    // The highlight is set even when audio is null, so a row can turn primary while nothing plays.
    playingIndex.value = idx
    audio?.playExampleSlow(ex.en, ex.audio)
}

/** 完整词条：考义 / 考频 / 例句（点击重听）/ 形近词 / 变形 */
@Composable
fun WordDetailContent(e: WordEntry?, all: List<WordEntry>, playingIndex: Int, onPlay: (Int) -> Unit, examples: List<WordExample>) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 12.dp)) {
        // When the entry is null, every section body below is blank and hidden, so only the header
        // with an empty word is shown.
        WordHeader(e, e?.word ?: "")
        DetailSection("考义", e?.cn ?: "")
        // The !! runs only when e?.en is non-blank, which means e is non-null.
        if (!e?.en.isNullOrBlank()) Text(e!!.en, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        // freqBank is shown only when positive, so 3 becomes "3 档". examTags is shown only when
        // non-blank. The two are joined by a full-width space, and if both are missing the section
        // is hidden.
        DetailSection("考频", listOfNotNull(e?.freqBank?.takeIf { it > 0 }?.let { "$it 档" }, e?.examTags?.takeIf { it.isNotBlank() }).joinToString("　"))
        // The title is added only when there are examples, because these rows bypass
        // DetailSection's blank check.
        if (examples.isNotEmpty()) DetailTitle("例句")
        examples.forEachIndexed { i, ex ->
            Column(Modifier.fillMaxWidth().clickable { onPlay(i) }.padding(vertical = 6.dp)) {
                Text(ex.en, color = if (i == playingIndex) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyLarge)
                if (ex.cn.isNotBlank()) Text(ex.cn, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            }
        }
        // 形近词的释义从同书词条里找
        DetailSection("形近词", e?.dist.orEmpty().joinToString("\n") { d -> "$d　" + coreMeaning(all.firstOrNull { it.word == d }) })
        // Forms render as "name：value" separated by full-width spaces, and an empty list hides the
        // section.
        DetailSection("变形", e?.forms.orEmpty().joinToString("　") { "${it.name}：${it.value}" })
    }
}

@Composable
private fun DetailSection(title: String, body: String) {
    // A blank body skips both the title and its spacer, so a missing section leaves no gap.
    if (body.isBlank()) return
    DetailTitle(title)
    Text(body, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyLarge)
}

@Composable
private fun DetailTitle(title: String) {
    // The spacer above each title gives every section, including the examples, the same top gap.
    Spacer(Modifier.height(14.dp))
    Text(title, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
}

/** 闪卡背面：单词 + 释义 */
@Composable
fun BackFace(entry: WordEntry) {
    // Unlike WordDetailContent, this takes a non-null entry and centers its content.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        WordHeader(entry, entry.word)
        Spacer(Modifier.height(16.dp))
        Text(entry.cn, color = MaterialTheme.colorScheme.onSurface, textAlign = TextAlign.Center, style = MaterialTheme.typography.titleMedium)
        // The English line appears only when it is non-blank.
        if (entry.en.isNotBlank()) Text(entry.en, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
    }
}
