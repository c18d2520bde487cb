/*
 * Runs a foreground service that plays the .mp3 files in the app's external "audio" folder, in
 * name order, and is controlled from notification buttons, media buttons and the media session.
 * Both intent actions and session callbacks lead to the same play, pause, next, prev and stop
 * handling. These share the track list, the current index and a MediaPlayer that is created on
 * first use. A track is reset, given its file and prepared before it starts. Each state change
 * publishes a new PlaybackState and reposts the notification, and a finished or failed track moves
 * on to the next one, wrapping at the end.
 */
package com.velrerel.quizbank.media

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.IBinder
import com.velrerel.quizbank.MainActivity
import com.velrerel.quizbank.R
import java.io.File

class AudioPlayerService : Service() {
    companion object {
        const val CHANNEL_ID = "quizbank_walkman"
        private const val NOTIFICATION_ID = 2001
        const val ACTION_PLAY = "com.velrerel.quizbank.PLAY"
        const val ACTION_PAUSE = "com.velrerel.quizbank.PAUSE"
        const val ACTION_NEXT = "com.velrerel.quizbank.NEXT"
        const val ACTION_PREV = "com.velrerel.quizbank.PREV"
        const val ACTION_STOP = "com.velrerel.quizbank.STOP"

        /**
         * Returns an empty list when listFiles gives null, as it does when the folder is missing.
         * Sorting is by plain string, so "10.mp3" plays before "2.mp3".
         */
        fun playlist(ctx: Context): List<File> {
            val dir = File(ctx.getExternalFilesDir(null), "audio")
            return dir.listFiles { f -> f.isFile && f.name.endsWith(".mp3", ignoreCase = true) }
                ?.sortedBy { it.name }
                ?: emptyList()
        }
    }

    private var player: MediaPlayer? = null
    private var session: MediaSession? = null
    /**
     * Read once in onCreate, so files added later are not seen while this instance lives.
     */
    private var tracks: List<File> = emptyList()
    /**
     * Position of the current track in tracks. next and prev keep it in 0 until tracks.size by
     * wrapping.
     */
    private var index = 0
    /** The current track is set and prepared in the player, so play() resumes it. */
    private var loaded = false

    override fun onCreate() {
        super.onCreate()
        createChannel()
        buildSession()
        tracks = playlist(this)
        // Starts in the foreground at once with a paused notification, before any command is
        // handled.
        startForeground(NOTIFICATION_ID, buildNotification(false))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null or unknown action does nothing.
        when (intent?.action) {
            ACTION_PLAY -> play()
            ACTION_PAUSE -> pause()
            ACTION_NEXT -> next()
            ACTION_PREV -> prev()
            ACTION_STOP -> stopSelf()
        }
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun createChannel() {
        val nm = getSystemService(NotificationManager::class.java)
        nm?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "会话随身听", NotificationManager.IMPORTANCE_LOW).apply {
                setShowBadge(false)
            }
        )
    }

    private fun buildSession() {
        session = MediaSession(this, "QuizBankWalkman").apply {
            setCallback(object : MediaSession.Callback() {
                override fun onPlay() = play()
                override fun onPause() = pause()
                override fun onSkipToNext() = next()
                override fun onSkipToPrevious() = prev()
                override fun onStop() = stopSelf()
            })
            setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS or MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS)
            // The session must be active to receive media button and transport events.
            isActive = true
        }
    }

    private fun ensurePlayer(): MediaPlayer? {
        // With no tracks, null tells callers to give up. Otherwise the single player is created
        // once and reused.
        if (tracks.isEmpty()) return null
        return player ?: MediaPlayer().apply {
            setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            setOnCompletionListener { next() }
            // Returning true marks the error as handled, so only next() runs and the completion
            // listener does not fire as well.
            setOnErrorListener { _, _, _ -> next(); true }
            player = this
        }
    }

    private fun loadCurrent(): Boolean {
        // Out of range, which includes an empty list, returns false without changing loaded.
        if (index !in tracks.indices) {
            return false
        }
        val f = tracks[index]
        ensurePlayer() ?: return false
        // prepare blocks until the file is ready. Any exception from reset, setDataSource or
        // prepare gives false, and loaded takes the result.
        return runCatching {
            player?.reset()
            player?.setDataSource(f.absolutePath)
            player?.prepare()
            true
        }.getOrDefault(false).also { loaded = it }
    }

    private fun play() {
        ensurePlayer() ?: return
        if (player?.isPlaying != true) {
            // Loads only when nothing is loaded, so after a pause start() resumes at the paused
            // position instead of reopening the file.
            if (!loaded && loadCurrent().not()) {
                updateState(false)
                return
            }
            player?.start()
        }
        updateState(true)
    }

    private fun pause() {
        if (player?.isPlaying == true) player?.pause()
        updateState(false)
    }

    private fun next() {
        if (tracks.isEmpty()) return
        // With 3 tracks, index 2 wraps to 0.
        index = (index + 1) % tracks.size
        if (loadCurrent()) {
            player?.start()
            updateState(true)
        }
    }

    private fun prev() {
        if (tracks.isEmpty()) return
        // Adding tracks.size keeps the left side from going negative: with 3 tracks, index 0 gives
        // (0 - 1 + 3) % 3 = 2, whereas -1 % 3 is -1 in Kotlin.
        index = (index - 1 + tracks.size) % tracks.size
        if (loadCurrent()) {
            player?.start()
            updateState(true)
        }
    }

    private fun updateState(playing: Boolean) {
        val state = if (playing) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED
        session?.setPlaybackState(
            PlaybackState.Builder()
                .setActions(
                    PlaybackState.ACTION_STOP or
                        PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or
                        PlaybackState.ACTION_PLAY_PAUSE or PlaybackState.ACTION_SKIP_TO_NEXT or
                        PlaybackState.ACTION_SKIP_TO_PREVIOUS
                )
                .setState(state, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1f)
                .build()
        )
        getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, buildNotification(playing))
    }

    private fun buildNotification(playing: Boolean): Notification {
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        // Shows the 1-based position, so index 0 of 4 tracks reads as track 1 of 4.
        val title = if (tracks.isEmpty()) "会话随身听" else "第 ${index + 1} 首 · 共 ${tracks.size} 首"
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(title)
            .setContentText(if (playing) "正在播放 · 锁屏可控制" else "已暂停 · 点播放继续")
            .setContentIntent(open)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setStyle(Notification.MediaStyle().setMediaSession(session?.sessionToken).setShowActionsInCompactView(0, 1, 2))
            .addAction(buildNotificationAction(this, ACTION_PREV, android.R.drawable.ic_media_previous))
            .addAction(buildNotificationAction(this, if (playing) ACTION_PAUSE else ACTION_PLAY, if (playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play))
            .addAction(buildNotificationAction(this, ACTION_NEXT, android.R.drawable.ic_media_next))
            .setOngoing(playing)
            .build()
    }

    private fun buildNotificationAction(service: Service, action: String, iconId: Int): Notification.Action {
        // The action's hash is the request code, giving each button its own PendingIntent, which
        // sends that action to onStartCommand.
        val pi = PendingIntent.getService(
            service, action.hashCode(),
            Intent(service, AudioPlayerService::class.java).setAction(action),
            PendingIntent.FLAG_IMMUTABLE
        )
        return Notification.Action.Builder(Icon.createWithResource(service, iconId), action, pi).build()
    }

    override fun onDestroy() {
        // Releases the player and the session and clears both references.
        player?.release()
        player = null
        session?.release()
        session = null
        super.onDestroy()
    }
}
