package com.velrerel.quizbank.ui

import android.content.Context
import android.media.MediaPlayer
import android.speech.tts.TextToSpeech

import com.velrerel.quizbank.data.Settings

import java.io.File

/**
 * Single-owner audio playback.
 *  - playWord(word, audioEn): audio file if present, else TTS word (en-GB, falling back to en-US)
 *  - playExample(en, audio): audio file if present, else TTS sentence (en-GB, falling back to en-US)
 */
class WordAudio(context: Context) {
    /**
     * The application context is kept so this long-lived player does not hold on to an Activity.
     */
    private val ctx = context.applicationContext
    private var tts: TextToSpeech? = null
    private var mp: MediaPlayer? = null
    private var ttsReady = false
    private var slowNext = false

    init {
        runCatching {
            // Initialisation is asynchronous and ttsReady stays false until it succeeds. Before
            // that, only audio files play. If construction throws, tts stays null.
            tts = TextToSpeech(ctx) { status ->
                if (status == TextToSpeech.SUCCESS) {
                    ttsReady = tts?.setLanguage(java.util.Locale.UK).let {
                        it != TextToSpeech.LANG_MISSING_DATA && it != TextToSpeech.LANG_NOT_SUPPORTED
                    }
                    // If both UK and US English are missing or unsupported, TTS is never used.
                    if (!ttsReady) ttsReady = tts?.setLanguage(java.util.Locale.US).let {
                        it != TextToSpeech.LANG_MISSING_DATA && it != TextToSpeech.LANG_NOT_SUPPORTED
                    }
                }
            }
        }
    }

    fun playWord(word: String, audioEn: String) {
        slowNext = false; playFileOrTts(word, audioEn)
    }
    fun playExample(en: String, audio: String) { slowNext = true; playFileOrTts(en, audio) }
    fun playExampleSlow(en: String, audio: String) { slowNext = true; playFileOrTts(en, audio) }

    private fun playFileOrTts(text: String, relPath: String) {
        // Any current file or speech is stopped first, so the two never overlap.
        stop()
        val file = resolveWordAudio(ctx, relPath)
        if (file != null && file.exists()) { playFile(file) }
        else if (ttsReady && text.isNotBlank()) {
            runCatching {
                tts?.setSpeechRate(if (slowNext) Settings.playSpeed else 1.0f)
                tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "tts_${text.hashCode()}")
            }
        }
    }

    private fun playFile(f: File) {
        stop()
        // The flag is captured now because onPrepared runs later, after other calls may have
        // changed slowNext.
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
                    // A speed change that fails leaves playback at normal speed instead of
                    // skipping it.
                    runCatching { it.playbackParams = it.playbackParams.setSpeed(Settings.playSpeed) }
                it.start()
            }
            player.prepareAsync()
        }
        // The player is stored even if setup threw, so the next stop() still releases it.
        mp = player
    }

    fun stop() {
        runCatching { tts?.stop() }
        runCatching { mp?.let { if (it.isPlaying) it.stop(); it.release() } }
        mp = null
    }

    fun release() { stop(); runCatching { tts?.shutdown() }; tts = null }
}
