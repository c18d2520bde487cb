/*
 * Provides three Compose pieces for word study: a play/pause button backed by a MediaPlayer, a
 * text view whose runs of Latin letters are tappable words, and a dictionary dialog. WordText
 * reports the tapped word through its callback. DictDialog shows the phonetics and meaning of an
 * entry, embeds an AudioButton with category "audio_words" for each pronunciation, and toggles the
 * word in WordPrefs favorites. AudioButton keys all its remembered state to md5 and category, so a
 * different clip gets a fresh player and flags.
 */
package com.velrerel.quizbank.ui

import android.media.MediaPlayer
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import com.velrerel.quizbank.data.DictEntry
import com.velrerel.quizbank.data.Rich
import com.velrerel.quizbank.data.ToastUtil
import com.velrerel.quizbank.data.WordPrefs

/**
 * 音频按钮（点按播放、再点暂停）。
 * category 默认 "audio"，词典音频传 "audio_words"。
 * playing 状态驱动按钮色，DisposableEffect 中 release，runCatching 兜底（音频缺失只 Toast）。
 */
@Composable
fun AudioButton(md5: String, category: String = "audio") {
    val ctx = LocalContext.current
    val prepared = remember(md5, category) { mutableStateOf(false) }
    val playing = remember(md5, category) { mutableStateOf(false) }
    // One player per md5/category pair; when the keys change, remember drops the old instance and
    // the DisposableEffect below releases it.
    val mp = remember(md5, category) { MediaPlayer() }
    // Resolved once per key; when it is null, every tap only shows the missing-audio toast and the
    // player is never touched.
    val f = remember(md5, category) { Rich.audioFile(ctx, md5, category) }
    // Uses the same keys as the player, so onDispose releases exactly the instance remembered for
    // them, whether the keys changed or the button left composition.
    DisposableEffect(md5, category) {
        onDispose { runCatching { mp.release() } }
    }
    IconButton(onClick = {
        if (f == null) { ToastUtil.show(ctx, "音频缺失"); return@IconButton }
        if (!prepared.value) {
            // Preparation is asynchronous: prepareAsync returns at once and playback starts later
            // inside the prepared listener. So ok is false only when one of these calls throws
            // synchronously.
            val ok = runCatching {
                mp.setDataSource(f.absolutePath)
                mp.setOnPreparedListener {
                    prepared.value = true
                    mp.start()
                    playing.value = true
                }
                mp.setOnCompletionListener { playing.value = false }
                // Returning true marks the error as handled, so MediaPlayer does not go on to
                // invoke the completion listener for it.
                mp.setOnErrorListener { _, _, _ -> true }   // 吞异常防 crash
                mp.prepareAsync()
                true
            }.getOrDefault(false)
            if (!ok) ToastUtil.show(ctx, "音频播放失败")
        } else {
            // Once prepared, taps toggle pause and start; after completion isPlaying is false, so
            // the next tap calls start and replays the clip from the beginning.
            if (mp.isPlaying) { mp.pause(); playing.value = false }
            else { mp.start(); playing.value = true }
        }
    }) {
        // The icon is the same in both states; only the content description and the tint follow
        // playing.
        Icon(Icons.Filled.PlayArrow, if (playing.value) "暂停" else "播放",
            tint = if (playing.value) MaterialTheme.colorScheme.primary
                   else MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * 词语可点正文：把 [text] 渲染为逐词可点击 ——
 * 拉丁词（[A-Za-z]+）注解后可点，回调 [onWordClick]；
 * 标点/中文等不可点、保持原色。[onWordClick]==null 时退化为普通 Text。
 */
@Composable
fun WordText(
    text: String,
    fontSize: TextUnit,
    lineHeight: TextUnit,
    color: Color,
    modifier: Modifier = Modifier,
    onWordClick: ((String) -> Unit)? = null,
) {
    val style = MaterialTheme.typography.bodyLarge.copy(
        fontSize = fontSize, lineHeight = lineHeight, color = color)
    if (onWordClick == null) { Text(text, modifier = modifier, style = style); return }
    // Rebuilt only when text changes. For "Hi, 你好 cat" the regex yields "Hi" over 0..1 and "cat"
    // over 7..9; range.last + 1 turns the inclusive end into the exclusive 2 and 10. Digits and
    // apostrophes split words, so "don't" yields "don" and "t".
    val annotated = remember(text) {
        buildAnnotatedString {
            append(text)
            Regex("[A-Za-z]+").findAll(text).forEach { m ->
                addStringAnnotation("W", m.value, m.range.first, m.range.last + 1)
            }
        }
    }
    // Querying with start and end both at off returns the annotations covering the tapped
    // character; taps on punctuation or Chinese find none, and the callback is not called.
    ClickableText(annotated, modifier = modifier, style = style) { off ->
        annotated.getStringAnnotations("W", off, off).firstOrNull()?.let { onWordClick(it.item) }
    }
}

/** 词典查询弹窗：音标+音频 + 释义；含「加入生词本」——复用 WordPrefs.toggleFav。 */
@Composable
fun DictDialog(word: String, entry: DictEntry?, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    // The confirm button toggles rather than adds, so a second tap removes the word again; the
    // dialog stays open because onDismiss is not called.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                val now = WordPrefs.toggleFav(word)
                ToastUtil.show(ctx, if (now) "已加入生词本（标记单词本）" else "已从生词本移除")
            }) { Text("加入生词本") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
        title = { Text(word, fontWeight = FontWeight.Bold) },
        text = {
            Column {
                // A null entry shows only this message; the favorite button still works for the
                // word.
                if (entry == null) {
                    Text("词典未收录", color = MaterialTheme.colorScheme.onSurfaceVariant)
                } else {
                    // Each pronunciation row needs a non-blank phonetic, and its audio button
                    // additionally needs a non-blank audio id, which is passed as the md5.
                    if (entry.phoneticAm.isNotBlank()) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("美 /${entry.phoneticAm}/", style = MaterialTheme.typography.bodyMedium)
                            if (entry.audioAm.isNotBlank()) AudioButton(entry.audioAm, "audio_words")
                        }
                    }
                    if (entry.phoneticEn.isNotBlank()) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("英 /${entry.phoneticEn}/", style = MaterialTheme.typography.bodyMedium)
                            if (entry.audioEn.isNotBlank()) AudioButton(entry.audioEn, "audio_words")
                        }
                    }
                    if (entry.meaning.isNotBlank()) {
                        // Separates the meaning from the phonetic rows above it.
                        Spacer(Modifier.height(8.dp))
                        Text(entry.meaning, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        },
    )
}
