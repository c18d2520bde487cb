/*
 * Lists audio tracks from AudioPlayerService.playlist and sends transport commands to
 * AudioPlayerService as intents. The screen itself plays nothing: each button calls send with an
 * action constant, and the service does the playback. The list is read once when the screen enters
 * composition, so files added later show only after leaving and returning.
 */
package com.velrerel.quizbank.ui

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.navigation.NavHostController
import com.velrerel.quizbank.media.AudioPlayerService

/** 会话随身听：列出 audio 目录下的 mp3，交给后台 [AudioPlayerService] 播放（通知栏、锁屏可控）。 */
@Composable
fun WalkmanScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val tracks = remember { AudioPlayerService.playlist(ctx) }
    // Builds an explicit intent to AudioPlayerService that carries only the action.
    fun send(action: String) {
        val intent = Intent(ctx, AudioPlayerService::class.java).setAction(action)
        // Stop goes through startService because a service started with startForegroundService
        // must call startForeground soon after; the other actions use the foreground start.
        if (action == AudioPlayerService.ACTION_STOP) ctx.startService(intent)
        else ContextCompat.startForegroundService(ctx, intent)
    }
    Scaffold(topBar = { QuizTopBar("会话随身听", "共 ${tracks.size} 首", onBack) }, containerColor = MaterialTheme.colorScheme.background) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // With no tracks, a hint replaces the list and the four transport buttons are
            // disabled, while stop stays enabled.
            if (tracks.isEmpty()) Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                Text("没有找到音频，请先下载会话音频资源", color = MaterialTheme.colorScheme.onSurfaceVariant)
            } else LazyColumn(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Numbered from 1 with the file name minus its extension; rows are not clickable,
                // so track choice is left to the service.
                itemsIndexed(tracks) { i, f -> Text("${i + 1}. ${f.nameWithoutExtension}", style = MaterialTheme.typography.bodyMedium) }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton({ send(AudioPlayerService.ACTION_PREV) }, Modifier.weight(1f), enabled = tracks.isNotEmpty()) { Text("上一首") }
                Button({ send(AudioPlayerService.ACTION_PLAY) }, Modifier.weight(1f), enabled = tracks.isNotEmpty()) { Text("播放") }
                OutlinedButton({ send(AudioPlayerService.ACTION_PAUSE) }, Modifier.weight(1f), enabled = tracks.isNotEmpty()) { Text("暂停") }
                OutlinedButton({ send(AudioPlayerService.ACTION_NEXT) }, Modifier.weight(1f), enabled = tracks.isNotEmpty()) { Text("下一首") }
            }
            // Always enabled, so playback can be stopped even when the list is empty.
            TextButton({ send(AudioPlayerService.ACTION_STOP) }, Modifier.fillMaxWidth()) { Text("停止播放") }
        }
    }
}

/**
 * Back pops this destination.
 */
@Composable
internal fun walkmanScreen(nav: NavHostController) = WalkmanScreen(onBack = { nav.popBackStack() })
