/*
 * Holds the question, feedback, spelling and result building blocks shared by the word study and
 * review flows. The option builders take the current entry and the pool of all entries, and return
 * a randomly ordered list of meanings or words. The question composables show that list and report
 * the picked index back, so the caller must remember which option was right. advanceQueue then
 * reorders the caller's queue by the answer. FeedbackColumn and WordResultView only render what
 * they are given; the playing index, example list and counters are owned by the caller.
 */
package com.velrerel.quizbank.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.velrerel.quizbank.data.Progress
import com.velrerel.quizbank.data.Settings
import com.velrerel.quizbank.data.WordEntry
import com.velrerel.quizbank.data.WordExample
import com.velrerel.quizbank.data.WordProgress
import com.velrerel.quizbank.ui.theme.QuizColors

// 背单词 / 复习共用的题目、反馈与结果组件。

/** 释义首行（选项与揭晓用的核心释义） */
fun coreCn(cn: String): String = cn.lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() } ?: ""

/** 词条的核心释义：有 core 用 core，否则取释义首行 */
fun coreMeaning(e: WordEntry?): String = e?.core?.takeIf { it.isNotBlank() } ?: coreCn(e?.cn ?: "")

/** 看词选义 / 听音选义：正确释义 + 3 个他词释义，打乱 */
fun buildCnOptions(e: WordEntry, all: List<WordEntry>): List<String> {
    // The correct option uses the same coreMeaning rule as the distractors, so a word with a core
    // string is compared by its core, not by its first line.
    val right = coreMeaning(e)
    // The candidate words are shuffled, and the same word is skipped. Then blank meanings,
    // meanings equal to the right one, and duplicates are dropped, and at most 3 are taken. With
    // only 2 usable other meanings in the pool, the list ends up with 3 options instead of 4.
    val wrong = all.shuffled().asSequence().filter { it.word != e.word }.map { coreMeaning(it) }
        .filter { it.isNotBlank() && it != right }.distinct().take(3).toList()
    // Each call shuffles again, so the caller must keep the result stable across recompositions to
    // keep option indexes meaningful.
    return (wrong + right).shuffled()
}

/** 看义想词：正确词 + 3 个干扰词（先取形近词），打乱 */
fun buildEnOptions(e: WordEntry, all: List<WordEntry>): List<String> {
    // The sequence is lazy, so words from the whole pool are drawn only when the shuffled
    // similar-looking words (dist) give fewer than 3 usable ones. For example, if dist has one
    // usable word, two come from the pool.
    val wrong = (e.dist.shuffled().asSequence() + all.shuffled().asSequence().map { it.word })
        .filter { it.isNotBlank() && it != e.word }.distinct().take(3).toList()
    return (wrong + e.word).shuffled()
}

/** 队首出队：答对本组不再出现，答错移到队尾稍后再出 */
fun advanceQueue(queue: MutableList<WordProgress>, correct: Boolean) {
    // Empty queue: a no-op, so a call after the last word is harmless.
    if (queue.isEmpty()) return
    val head = queue.removeAt(0)
    // A wrong answer moves the word to the tail: with queue [a, b, c], a wrong a gives [b, c, a]
    // and a right a gives [b, c]. A wrong answer on a one-word queue leaves that word at the head.
    if (!correct) queue.add(head)
}

/** 功能栏小图标：符号 + 文字 */
@Composable
fun FunIcon(symbol: String, label: String, color: Color = MaterialTheme.colorScheme.onSurfaceVariant, onClick: () -> Unit) {
    // The modifiers are applied in order: clip, then clickable, then padding. So the ripple is
    // clipped to the rounded shape, and the padded area is also part of the touch target.
    Column(
        Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onClick).padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Only the symbol takes the color parameter; the label below always uses onSurfaceVariant.
        Text(symbol, color = color, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * The gears are cycled in list order by SpeedGearButton.
 */
private val SPEED_GEARS = listOf(0.6f, 0.8f, 1.0f, 1.2f)

/** 例句语速档位：点一下换下一档 */
@Composable
fun SpeedGearButton() {
    val cur = Settings.playSpeed
    // Each tap moves to the next gear, wrapping at the end. 1.0 goes to 1.2, and 1.2 (next index
    // 4, out of range) goes back to 0.6. A stored speed not in the list gives indexOf -1, so the
    // next gear is index 0, which is 0.6.
    TextButton(onClick = { Progress.setPlaySpeed(SPEED_GEARS.getOrElse(SPEED_GEARS.indexOf(cur) + 1) { SPEED_GEARS[0] }) }) {
        Text("语速 ${cur}x", style = MaterialTheme.typography.labelLarge)
    }
}

/** 单词 + 音标 */
@Composable
fun WordHeader(entry: WordEntry?, word: String) {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        // The entry's own spelling is used when an entry exists. The word parameter is only the
        // fallback for a missing entry.
        Text(entry?.word ?: word, style = MaterialTheme.typography.displaySmall, fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onSurface, textAlign = TextAlign.Center)
        // Each phonetic is included only when non-blank, and the parts are joined with a
        // full-width space. With both missing the string is empty, and the line below is skipped
        // entirely.
        val ph = listOfNotNull(
            entry?.phoneticUk?.takeIf { it.isNotBlank() }?.let { "英 /$it/" },
            entry?.phoneticUs?.takeIf { it.isNotBlank() }?.let { "美 /$it/" },
        ).joinToString("　")
        if (ph.isNotEmpty()) Text(ph, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge)
    }
}

@Composable
private fun OptionList(options: List<String>, onPick: (Int) -> Unit) {
    // onPick receives the position in options, not the text, so the caller maps it back to its own
    // shuffled list.
    options.forEachIndexed { i, o ->
        OutlinedButton(onClick = { onPick(i) }, modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
            Text(o, color = MaterialTheme.colorScheme.onSurface, textAlign = TextAlign.Center)
        }
    }
}

@Composable
private fun QuestionColumn(label: String, content: @Composable () -> Unit) {
    // Scrolling comes before padding, so the whole column, padding included, scrolls when the
    // options overflow.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Spacer(Modifier.height(12.dp))
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
        Spacer(Modifier.height(12.dp))
        content()
    }
}

/** 看词选义 */
@Composable
fun WordChoiceQuestion(entry: WordEntry?, word: String, options: List<String>, onPick: (Int) -> Unit, onUnknown: () -> Unit) {
    QuestionColumn("看词选义 · 选出正确释义") {
        WordHeader(entry, word)
        Spacer(Modifier.height(24.dp))
        OptionList(options, onPick)
        // Choosing "don't know" goes through its own callback, separate from onPick, so the caller
        // can tell it apart from a wrong pick.
        TextButton(onClick = onUnknown) { Text("不认识") }
    }
}

/** 听音选义 */
@Composable
fun ListenSelectQuestion(entry: WordEntry?, word: String, options: List<String>, onPick: (Int) -> Unit, onPlayWord: () -> Unit, onUnknown: () -> Unit) {
    QuestionColumn("听音选义 · 听发音选出释义") {
        // This question type never shows the word or its spelling; the only prompt is the replay
        // button.
        OutlinedButton(onClick = onPlayWord, modifier = Modifier.height(64.dp)) { Text("再听一遍", style = MaterialTheme.typography.titleMedium) }
        Spacer(Modifier.height(24.dp))
        OptionList(options, onPick)
        TextButton(onClick = onUnknown) { Text("不认识") }
    }
}

/** 看义想词 */
@Composable
fun WordReverseQuestion(entry: WordEntry?, options: List<String>, onPick: (Int) -> Unit) {
    QuestionColumn("看义想词 · 选出对应单词") {
        // The prompt is the first line of cn, not coreMeaning, so a core string set on the entry
        // is not used here.
        Text(coreCn(entry?.cn ?: ""), color = MaterialTheme.colorScheme.onSurface, textAlign = TextAlign.Center, style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(24.dp))
        OptionList(options, onPick)
    }
}

/** 作答反馈：对错 + 词条 + 例句（点例句重听）+ 下一题 */
@Composable
fun FeedbackColumn(
    entry: WordEntry?, cur: WordProgress, lastCorrect: Boolean, nextLabel: String,
    exList: List<WordExample>, playingIndex: Int,
    onPlayExample: (Int) -> Unit, onPlayWord: () -> Unit, onNext: () -> Unit,
) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Spacer(Modifier.height(12.dp))
        Text(if (lastCorrect) "✓ 回答正确" else "✗ 回答错误", color = if (lastCorrect) QuizColors.right else QuizColors.wrong,
            fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(8.dp))
        // Tapping the word header replays the word audio.
        Column(Modifier.clickable(onClick = onPlayWord)) { WordHeader(entry, cur.word) }
        Spacer(Modifier.height(12.dp))
        // Unlike the options, the full cn text is shown here, all lines included.
        Text(entry?.cn ?: "", color = MaterialTheme.colorScheme.onSurface, textAlign = TextAlign.Center, style = MaterialTheme.typography.titleMedium)
        // isNullOrBlank is true for a null entry, so the !! is reached only when entry is non-null
        // with a non-blank en.
        if (!entry?.en.isNullOrBlank()) Text(entry!!.en, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(12.dp))
        exList.forEachIndexed { i, ex ->
            Column(Modifier.fillMaxWidth().clickable { onPlayExample(i) }.padding(vertical = 6.dp)) {
                // The example whose index equals playingIndex is tinted; a value of -1 matches
                // none.
                Text(ex.en, color = if (i == playingIndex) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyLarge)
                if (ex.cn.isNotBlank()) Text(ex.cn, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            }
        }
        Spacer(Modifier.height(20.dp))
        Button(onClick = onNext, modifier = Modifier.fillMaxWidth().height(52.dp), colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary)) { Text(nextLabel) }
        Spacer(Modifier.height(16.dp))
    }
}

/** 拼写练习：看释义拼出单词 */
@Composable
fun SpellDialog(word: String, entry: WordEntry?, onDismiss: () -> Unit) {
    // Both states are keyed on word, so opening the dialog for another word starts with empty
    // input and no verdict.
    var input by remember(word) { mutableStateOf("") }
    var ok by remember(word) { mutableStateOf<Boolean?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { ok = input.trim().equals(word, ignoreCase = true) }) { Text("检查") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
        title = { Text("拼写") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(coreMeaning(entry))
                // Any edit clears the verdict back to null, which hides the result line until the
                // next check.
                OutlinedTextField(value = input, onValueChange = { input = it; ok = null }, singleLine = true, label = { Text("拼出这个词") })
                // While ok is null nothing is shown. After a failed check, the correct spelling is
                // revealed.
                ok?.let { Text(if (it) "拼写正确" else "正确拼写：$word", color = if (it) QuizColors.right else QuizColors.wrong) }
            }
        },
    )
}

/** 单词纠错：走题目反馈通道，qid 为单词 */
@Composable
fun ReportIssueDialog(word: String, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    // The version name is read once per composition. A lookup failure or a null versionName both
    // become an empty string.
    val ver = remember { runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName }.getOrNull() ?: "" }
    // The category is the fixed string "words", and the word itself goes where a question id would
    // go.
    FeedbackDialog("words", word, ver, onDismiss)
}

/** 本组结果：题数 / 正确率 / 用时 + 各词答错次数 */
@Composable
fun WordResultView(
    mode: String, words: List<String>, wrong: Map<String, Int>, statsTotal: Int, statsCorrect: Int,
    elapsed: Long, onBack: () -> Unit, modifier: Modifier = Modifier,
) {
    Column(modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(mode, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
        Spacer(Modifier.height(12.dp))
        // This is integer percentage division, so it truncates: 7 correct out of 9 gives 700 / 9 =
        // 77. A total of 0 gives 0, so there is no division by zero.
        val rate = if (statsTotal > 0) statsCorrect * 100 / statsTotal else 0
        Text("答题 $statsTotal · 正确 $statsCorrect · 正确率 $rate% · 用时 ${fmtMs(elapsed)}",
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(16.dp))
        // Words are listed in the order given. A word missing from the wrong map counts as 0 and
        // gets a tick.
        words.forEach { w ->
            val n = wrong[w] ?: 0
            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(w, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyLarge)
                Text(if (n > 0) "错 $n 次" else "✓", color = if (n > 0) QuizColors.wrong else QuizColors.right)
            }
        }
        Spacer(Modifier.height(24.dp))
        Button(onClick = onBack, colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary)) { Text("返回") }
    }
}
