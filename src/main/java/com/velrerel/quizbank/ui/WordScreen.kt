/*
 * Runs a vocabulary flashcard session. A LaunchedEffect reads a word book off the main thread and
 * passes its word list to an SrsScheduler. It then fills a queue of WordProgress records: in study
 * mode, new words followed by due learning words; in review mode, due reviews. A spinner shows
 * until loading ends, then one card at a time for the record at `index`. AnswerBar's known/unknown
 * taps go through onAnswer, which updates the record, saves it in a coroutine and moves forward. A
 * finished or empty queue shows a closing view, and audio is played from files by a MediaPlayer
 * kept per audio name.
 */
package com.velrerel.quizbank.ui

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.velrerel.quizbank.data.SrsScheduler
import com.velrerel.quizbank.data.ToastUtil
import com.velrerel.quizbank.data.WordEntry
import com.velrerel.quizbank.data.WordProgress
import com.velrerel.quizbank.data.WORD_BOOKS
import com.velrerel.quizbank.data.WORD_VERSES
import com.velrerel.quizbank.data.db.UserDb
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 路由 "word"：全词典闪卡 */
@Composable
internal fun wordScreen(nav: NavHostController) = WordScreen(onBack = { nav.popBackStack() })

// 背单词：学习模式（新词 + 到期学习词）/ 复习模式（到期复习词）。
// 每个词条显示：单词 / 音标（英美有多少显示多少）/ 英美发音小按钮 /
// 词性与中文释义 / 词形变换 + 考试标记 / 考试老例句 + 例句发音。
@Composable
fun WordScreen(book: String = "all", mode: String = "study", onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered without keys, so the same scheduler survives recompositions and book or mode
    // changes, and the effect below calls load on it again for each book.
    val scheduler = remember { SrsScheduler(UserDb.get(context).dao()) }

    // Cards are looked up here by p.word; a word missing from the map gives a null entry, which
    // WordCard tolerates.
    var entries by remember { mutableStateOf<Map<String, WordEntry>>(emptyMap()) }
    // A snapshot state list, so the clear and addAll calls in the effect trigger recomposition.
    val queue = remember { mutableStateListOf<WordProgress>() }
    var index by remember { mutableStateOf(0) }
    var loaded by remember { mutableStateOf(false) }

    // Any mode value other than "study" is treated as review.
    val isStudy = mode == "study"
    val modeLabel = if (isStudy) "学习" else "复习"
    // 回调用 remember，重组时复用同一实例
    val onAnswer: (Boolean) -> Unit = remember(scope, scheduler) {
        { known: Boolean ->
            queue.getOrNull(index)?.let { p ->
                p.answer(known, System.currentTimeMillis())
                // The save runs in a coroutine so the card advances without waiting for it, and
                // the getOrNull lookup above makes a tap past the end of the queue do nothing.
                scope.launch { saveProgress(scheduler, p) }
                // index is a delegated state variable, so the remembered lambda reads and writes
                // its current value; moving past the last record switches the screen to DoneView.
                index++
            }
        }
    }

    // Restarts whenever book or mode changes; isStudy comes from the same mode value, so the
    // branch below matches the key.
    LaunchedEffect(book, mode) {
        // 先在 IO 线程读词源，再加载进度并组队列
        val asset = WORD_BOOKS.firstOrNull { it.id == book }?.asset ?: "words_all.jsonz"
        // Unknown book ids fall back to "words_all.jsonz"; the parsed list is used both for the
        // map and for the scheduler's word list.
        val all = withContext(Dispatchers.IO) { loadBookEntries(context, asset) }
        entries = all.associateBy { it.word }
        // Called before any queue query, so newWords and the due lookups below run on the
        // scheduler after it has been loaded for this book.
        scheduler.load(context, book, all.map { it.word })
        // Clearing both together keeps the position and size of the new queue consistent, so no
        // records from the previous book are left behind.
        queue.clear(); index = 0
        // One timestamp is taken so every due query in this run uses the same cutoff.
        val now = System.currentTimeMillis()
        if (isStudy) {
            queue.addAll(scheduler.newWords(10))      // 每次最多新学 10 个
            // For example, 10 new words and 3 due learning words give 13 cards, with the new words
            // at indexes 0 to 9.
            queue.addAll(scheduler.dueLearning(now))  // 到期的学习词排在新词后
        } else {
            queue.addAll(scheduler.dueReviews(now))
        }
        // Set only after the queue is filled, so the spinner covers the whole load.
        loaded = true
    }

    Scaffold(topBar = { QuizTopBar("背单词", onBack = onBack) },
        containerColor = MaterialTheme.colorScheme.background) { padding ->
        if (!loaded) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else if (queue.isEmpty() || index >= queue.size) {
            // index >= queue.size is the case of every card having been answered.
            DoneView(Modifier.padding(padding), onBack)
        } else {
            val p = queue[index]
            // May be null; the card then shows just the word and no other fields.
            val entry = entries[p.word]
            Column(Modifier.fillMaxSize().padding(padding), Arrangement.Top, Alignment.Start) {
                // The counter is 1-based, so index 0 of a 13-card queue reads "第 1 / 13 个".
                Text("$modeLabel · 第 ${index + 1} / ${queue.size} 个",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 10.dp))
                // weight(1f) gives the card the remaining height, so it scrolls while AnswerBar
                // stays at the bottom.
                WordCard(entry, p, Modifier.weight(1f))
                AnswerBar(onAnswer)
            }
        }
    }
}

/**
 * Shows one entry as a centred scrolling column, skipping each section whose data is blank or
 * empty.
 */
@Composable
private fun WordCard(entry: WordEntry?, p: WordProgress, modifier: Modifier = Modifier) {
    Column(
        modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(16.dp))
        // Falls back to the progress record's word when the entry is missing.
        Text(entry?.word ?: p.word, style = MaterialTheme.typography.displaySmall, fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onSurface, textAlign = TextAlign.Center)
        // 音标：只显示词源里非空的（一个都没有就整行不显示）
        val uk = entry?.phoneticUk.orEmpty()   // 英式
        val us = entry?.phoneticUs.orEmpty()   // 美式
        if (uk.isNotBlank() || us.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            // Example: uk "bʊk" and a blank us gives "英 /bʊk/"; the full-width separator is added
            // only when a UK part was written first.
            val phonetic = buildString {
                if (uk.isNotBlank()) append("英 /$uk/")
                if (us.isNotBlank()) {
                    if (isNotEmpty()) append("　")
                    append("美 /$us/")
                }
            }
            Text(phonetic, style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
        }
        // 发音：英式/美式小文字按钮，只放有音频路径的
        Row(Modifier.padding(top = 12.dp), Arrangement.spacedBy(12.dp), Alignment.Top) {
            // Labels start with a space; each button appears only for a non-blank path.
            entry?.audioEn?.takeIf { it.isNotBlank() }?.let { WordAudioButton(it, " 英音") }
            entry?.audioUs?.takeIf { it.isNotBlank() }?.let { WordAudioButton(it, " 美音") }
        }
        // 词性与中文释义
        val cn = entry?.cn.orEmpty()
        if (cn.isNotBlank()) {
            Spacer(Modifier.height(20.dp))
            Text(cn, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurface,
                textAlign = TextAlign.Center, fontSize = 26.sp, modifier = Modifier.fillMaxWidth())
        }
        // 词形变换 + 考试标记
        val forms = entry?.forms ?: emptyList()
        val exam = entry?.examTags.orEmpty()
        // The block shows if either forms or exam tags exist, and the spacer under forms only if
        // tags follow.
        if (forms.isNotEmpty() || exam.isNotBlank()) {
            Spacer(Modifier.height(14.dp))
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                if (forms.isNotEmpty())
                    // Each form is written as "name：value" and joined by a full-width space.
                    Text(forms.joinToString("　") { "${it.name}：${it.value}" },
                        style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center, fontSize = 22.sp)
                if (exam.isNotBlank()) {
                    Spacer(Modifier.height(6.dp))
                    Text(exam, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
                }
            }
        }
        // 考试老例句（最多两条）：英文 + 小发音按钮，下行汉语意思
        val examples = entry?.examples?.take(2) ?: emptyList()
        // take(2) caps the list, so entries with more examples still show two.
        if (examples.isNotEmpty()) {
            Spacer(Modifier.height(24.dp))
            examples.forEach { ex ->
                Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                        Text(ex.en, style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurface,
                            fontSize = 26.sp, modifier = Modifier.weight(1f))
                        // Example audio gets a button with the default empty label.
                        if (ex.audio.isNotBlank()) { Spacer(Modifier.width(10.dp)); WordAudioButton(ex.audio) }
                    }
                    if (ex.cn.isNotBlank())
                        Text(ex.cn, style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(top = 4.dp))
                }
            }
        }
        Spacer(Modifier.height(16.dp))
    }
}

/**
 * Sends true for "认识" and false for "不认识"; both buttons share the row width equally.
 */
@Composable
private fun AnswerBar(onAnswer: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top
    ) {
        Button(onClick = { onAnswer(true) }, modifier = Modifier.weight(1f).height(52.dp),
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary)) {
            Text("认识")
        }
        OutlinedButton(onClick = { onAnswer(false) }, modifier = Modifier.weight(1f).height(52.dp)) { Text("不认识") }
    }
}

/**
 * Shown when there is nothing left to answer, including a queue that loaded empty.
 */
@Composable
private fun DoneView(modifier: Modifier = Modifier, onBack: () -> Unit) {
    // 进入完成页时随机抽一句名言，重组时保持不变
    val verse = remember { WORD_VERSES.random() }
    Column(
        modifier = modifier.fillMaxSize(), verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        QhIcon(QhIcons.Party, 56.dp)
        Spacer(Modifier.height(16.dp))
        Text("本次完成", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onSurface)
        Spacer(Modifier.height(20.dp))
        // 随机一句名言：英文原句 + 中文释义
        Text(verse.en, style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurface,
            textAlign = TextAlign.Center, fontSize = 28.sp, modifier = Modifier.padding(horizontal = 32.dp))
        Spacer(Modifier.height(8.dp))
        Text(verse.cn, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center, fontSize = 24.sp, modifier = Modifier.padding(horizontal = 32.dp))
        Spacer(Modifier.height(28.dp))
        // Uses the same onBack as the top bar.
        Button(onClick = onBack, colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary)) { Text("返回") }
    }
}

// 英/美发音：无图标的文字按钮；点一下加载音频并播放，再点暂停，播完回到暂停态；音频缺失给 Toast。
@Composable
private fun WordAudioButton(audio: String, label: String = "") {
    // All remembered values below are keyed on audio, so a different file name gets a fresh player
    // and fresh flags.
    val ctx = LocalContext.current
    val loaded = remember(audio) { mutableStateOf(false) }   // 当前音频是否已加载
    val playing = remember(audio) { mutableStateOf(false) }
    // One player per button; it is released in the effect below when the button leaves composition
    // or audio changes.
    val player = remember(audio) { MediaPlayer() }
    // Audio names are resolved under "english/" in the app's external files directory.
    val file = remember(audio) { File(ctx.getExternalFilesDir(null), "english/$audio") }
    // runCatching keeps an exception from release out of disposal.
    DisposableEffect(audio) { onDispose { runCatching { player.release() } } }
    val tint = if (playing.value) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface
    // 浅灰圆角底的文字按钮，播放中文字高亮
    Text(label, modifier = Modifier.clip(RoundedCornerShape(8.dp))
        .background(MaterialTheme.colorScheme.surfaceVariant)
        .clickable { toggleWordAudio(file, ctx, player, loaded, playing) }
        .padding(horizontal = 12.dp, vertical = 6.dp),
        color = tint, fontSize = 16.sp)
}

/**
 * Moves the player through three states: first tap loads and starts, a tap while playing pauses,
 * and any other tap starts again.
 */
private fun toggleWordAudio(file: File, ctx: Context, player: MediaPlayer,
                            loaded: MutableState<Boolean>, playing: MutableState<Boolean>) {
    // Checked on every tap, so a file removed after loading still gives the missing-audio toast.
    if (!file.exists()) { ToastUtil.show(ctx, "音频缺失"); return }
    if (!loaded.value) {   // 首次：加载（异步）并起播
        runCatching {
            // runCatching turns an exception from setDataSource or the listener setup into the
            // failure toast.
            player.setDataSource(file.absolutePath)
            // loaded becomes true only once preparation ends; until then taps still take this
            // first branch.
            player.setOnPreparedListener { loaded.value = true; player.start(); playing.value = true }
            player.setOnCompletionListener { playing.value = false }
            // Returning true stops MediaPlayer from also calling the completion listener. An error
            // resets the player to idle, so the next tap loads the file again.
            player.setOnErrorListener { _, _, _ -> player.reset(); loaded.value = false; playing.value = false; ToastUtil.show(ctx, "音频播放失败"); true }
            // Returns at once; playback begins in the prepared listener.
            player.prepareAsync()
        }.onFailure { ToastUtil.show(ctx, "音频播放失败") }
    } else if (player.isPlaying) {   // 播放中再点：暂停
        player.pause()
        playing.value = false
    } else {   // 暂停中再点：从头/续播
        // MediaPlayer resumes from the paused position, or plays from the beginning again if the
        // clip had completed.
        player.start()
        playing.value = true
    }
}
