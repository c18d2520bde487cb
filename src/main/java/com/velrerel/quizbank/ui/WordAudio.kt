/*
 * Plays word and example audio from local files, falling back to text-to-speech when no file is
 * found. WordAudio holds one TextToSpeech engine and one MediaPlayer, and it stops both before
 * each new request, so only one sound plays at a time. rememberWordAudio ties one instance to a
 * composition and releases it on dispose. WordPlayButton is separate: it keeps its own MediaPlayer
 * per path, toggles play and pause, and builds a new TTS engine for each fallback.
 * resolveWordAudio maps a relative path onto a fixed list of folders under the app's external
 * files directory.
 */
package com.velrerel.quizbank.ui

import android.content.Context
import android.media.MediaPlayer
import android.speech.tts.TextToSpeech

import com.velrerel.quizbank.data.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velrerel.quizbank.data.ToastUtil
import java.util.Locale

import java.io.File

/**
 * Single-owner audio playback.
 *  - playWord(word, audioEn): audio file if present, else TTS word (en-GB, falling back to en-US)
 *  - playExample(en, audio): audio file if present, else TTS sentence (en-GB, falling back to en-US)
 */
class WordAudio(context: Context) {
    private val ctx = context.applicationContext
    private var tts: TextToSpeech? = null
    private var mp: MediaPlayer? = null
    private var ttsReady = false
    /**
     * Set by each public play method before playFileOrTts runs, and read there and in playFile to
     * choose normal speed or Settings.playSpeed.
     */
    private var slowNext = false

    init {
        // If the engine cannot be built, tts stays null and ttsReady stays false, so only audio
        // files can play.
        runCatching {
            tts = TextToSpeech(ctx) { status ->
                if (status == TextToSpeech.SUCCESS) {
                    // Any result other than LANG_MISSING_DATA or LANG_NOT_SUPPORTED counts as
                    // ready.
                    ttsReady = tts?.setLanguage(Locale.UK).let {
                        it != TextToSpeech.LANG_MISSING_DATA && it != TextToSpeech.LANG_NOT_SUPPORTED
                    }
                    // US English is tried only when UK English failed.
                    if (!ttsReady) ttsReady = tts?.setLanguage(Locale.US).let {
                        it != TextToSpeech.LANG_MISSING_DATA && it != TextToSpeech.LANG_NOT_SUPPORTED
                    }
                }
            }
        }
    }

    fun playWord(word: String, audioEn: String) {
        slowNext = false; playFileOrTts(word, audioEn)
    }
    fun playExample(en: String, audio: String) { slowNext = false; playFileOrTts(en, audio) }
    fun playExampleSlow(en: String, audio: String) { slowNext = true; playFileOrTts(en, audio) }

    private fun playFileOrTts(text: String, relPath: String) {
        // Stopping first cuts off any sound still playing from an earlier call, whether from TTS
        // or from a file.
        stop()
        val file = resolveWordAudio(ctx, relPath)
        // resolveWordAudio can return a file that does not exist, hence the exists check. With no
        // file, TTS not ready or blank text, nothing plays.
        if (file != null && file.exists()) { playFile(file) }
        else if (ttsReady && text.isNotBlank()) {
            runCatching {
                // The rate is set on every call so that a slow request does not carry over into
                // the next normal one.
                tts?.setSpeechRate(if (slowNext) Settings.playSpeed else 1.0f)
                // QUEUE_FLUSH drops any pending utterance, and the utterance id is built from the
                // text's hash.
                tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "tts_${text.hashCode()}")
            }
        }
    }

    private fun playFile(f: File) {
        stop()
        // Captured now because a later play call can change slowNext before the asynchronous
        // prepare finishes.
        val wasSlow = slowNext
        val player = MediaPlayer()
        runCatching {
            player.setDataSource(f.absolutePath)
            player.setOnCompletionListener { runCatching { player.release() }; mp = null }
            // Returning true marks the error as handled, so the completion listener is not also
            // invoked.
            player.setOnErrorListener { _, _, _ -> runCatching { player.release() }; mp = null; true }
            player.setOnPreparedListener {
                if (wasSlow)
                    // If setting the speed fails, playback still starts at normal speed.
                    runCatching { it.playbackParams = it.playbackParams.setSpeed(Settings.playSpeed) }
                it.start()
            }
            player.prepareAsync()
        }
        // Assigned even when setup threw, so the next stop() still releases this player.
        mp = player
    }

    fun stop() {
        runCatching { tts?.stop() }
        // stop() is called only while playing, but release() runs in every case.
        runCatching { mp?.let { if (it.isPlaying) it.stop(); it.release() } }
        mp = null
    }

    /**
     * Once tts is null, later play calls only reach TTS through safe calls, which do nothing.
     */
    fun release() { stop(); runCatching { tts?.shutdown() }; tts = null }
}

@Composable
fun rememberWordAudio(): WordAudio {
    val ctx = LocalContext.current
    // Created once per composition, since remember has no keys; the effect below releases it when
    // the composable leaves.
    val audio = remember { WordAudio(ctx) }
    DisposableEffect(Unit) {
        onDispose { audio.release() }
    }
    return audio
}

/** 单词文本按钮：点击播放/暂停音频，音频缺失或播放失败时回退 TTS */
@Composable
fun WordPlayButton(
    relPath: String,
    label: String = "",
    fallbackSpeech: String = "",
) {
    val ctx = LocalContext.current
    // All per-button state is keyed on relPath, so a new path gets a new player and fresh flags.
    val isPrepared = remember(relPath) { mutableStateOf(false) }
    val isPlaying = remember(relPath) { mutableStateOf(false) }
    val mediaPlayer = remember(relPath) { MediaPlayer() }
    val file = remember(relPath) { resolveWordAudio(ctx, relPath) }

    // Releases the player for the old path when relPath changes or the button leaves the
    // composition.
    DisposableEffect(relPath) { onDispose { runCatching { mediaPlayer.release() } } }

    fun ttsFallback() {
        runCatching {
            var engine: TextToSpeech? = null
            // 引擎初始化是异步的，需在初始化成功后再朗读
            engine = TextToSpeech(ctx) { status ->
                if (status == TextToSpeech.SUCCESS) {
                    engine?.language = Locale.UK
                    engine?.speak(
                        fallbackSpeech.ifBlank { "" },
                        TextToSpeech.QUEUE_FLUSH,
                        null,
                        "btn_${fallbackSpeech.hashCode()}"
                    )
                }
            }
        }
    }

    fun toggle() {
        if (file != null && file.exists()) {
            // The first tap prepares and starts the file. Later taps only pause or resume the same
            // player.
            if (!isPrepared.value) {
                runCatching {
                    mediaPlayer.setDataSource(file.absolutePath)
                    mediaPlayer.setOnPreparedListener {
                        isPrepared.value = true
                        mediaPlayer.start()
                        isPlaying.value = true
                    }
                    mediaPlayer.setOnCompletionListener { isPlaying.value = false }
                    mediaPlayer.setOnErrorListener { _, _, _ -> true }
                    mediaPlayer.prepareAsync()
                }.onFailure {
                    if (fallbackSpeech.isNotBlank()) {
                        ttsFallback()
                    } else {
                        ToastUtil.show(ctx, "音频播放失败")
                    }
                }
                return
            }
            if (mediaPlayer.isPlaying) {
                mediaPlayer.pause()
                isPlaying.value = false
            } else {
                // After playback completes, start() plays the clip again from the beginning.
                mediaPlayer.start()
                isPlaying.value = true
            }
            return
        }
        // With no audio file, the button speaks fallbackSpeech if it has any, and otherwise shows
        // a toast.
        if (fallbackSpeech.isNotBlank()) {
            ttsFallback()
        } else {
            ToastUtil.show(ctx, "音频缺失")
        }
    }

    Text(
        label,
        modifier = Modifier.clip(RoundedCornerShape(8.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .clickable { toggle() }
            .padding(horizontal = 12.dp, vertical = 6.dp),
        color = if (isPlaying.value) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
        fontSize = 16.sp,
    )
}

/** 按相对路径在 getExternalFilesDir/english 下查找音频，找不到时返回第一个候选路径 */
fun resolveWordAudio(ctx: Context, relPath: String): File? {
    // For example, " /word/apple.mp3" becomes "word/apple.mp3", so it joins under base rather than
    // being treated as an absolute path.
    val clean = relPath.trim().trimStart('/')
    if (clean.isEmpty()) return null
    // Returns null when external storage is unavailable.
    val base = ctx.getExternalFilesDir(null) ?: return null
    // The order sets priority: the first candidate that exists wins.
    val candidates = listOf(
        File(base, "english/$clean"),
        File(base, "english/example/$clean"),
        File(base, "english/word/en/$clean"),
        File(base, "english/word/us/$clean"),
        File(base, "english/listening/$clean"),
    )
    // If nothing exists, english/<clean> is returned anyway, so callers must check exists()
    // themselves. For example, "a.mp3" found only under english/word/us resolves to the fourth
    // candidate.
    return candidates.firstOrNull { it.exists() } ?: candidates.first()
}
