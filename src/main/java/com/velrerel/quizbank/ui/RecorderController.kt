package com.velrerel.quizbank.ui

import android.content.Context
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Build
import java.io.File

/** 录音（MediaRecorder，AAC/m4a）到文件，并可回放（MediaPlayer）。 */
class RecorderController(private val ctx: Context) {
    private var recorder: MediaRecorder? = null
    private var player: MediaPlayer? = null
    private var current: File? = null

    /** The last file a take was completed into; null until a recording stops cleanly. */
    var lastFile: File? = null
        private set

    /** Starts recording into [out]; false when the recorder cannot start. */
    fun start(out: File): Boolean {
        stop()
        val r = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(ctx) else @Suppress("DEPRECATION") MediaRecorder()
        return runCatching {
            out.parentFile?.mkdirs()
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setOutputFile(out.absolutePath)
            r.prepare()
            r.start()
            recorder = r
            current = out
            true
        }.getOrElse { r.release(); false }
    }

    /** Stops the running take and returns its file, or null when nothing was recorded. */
    fun stop(): File? {
        val r = recorder ?: return null
        recorder = null
        val ok = runCatching { r.stop() }.isSuccess
        r.release()
        val f = current
        current = null
        if (!ok) { f?.delete(); return null }
        lastFile = f
        return f
    }

    /** Plays [file] from the start; false when it cannot be played. */
    fun play(file: File): Boolean {
        player?.release()
        player = null
        if (!file.isFile) return false
        val p = MediaPlayer()
        player = p
        return runCatching {
            p.setDataSource(file.absolutePath)
            p.prepare()
            p.start()
        }.isSuccess
    }

    fun release() {
        stop()
        player?.release()
        player = null
    }
}
