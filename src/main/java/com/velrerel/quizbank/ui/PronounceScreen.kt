/*
 * Shows a reference sentence and lets the user record themselves, play the original audio and play
 * back their latest recording. Route arguments built by openPronounce are read back by
 * pronounceScreen and passed to PronounceScreen. Recording goes through one remembered
 * RecorderController that is released when the screen leaves composition. Two state values drive
 * the UI: the microphone permission flag and isRecording. Each playback tap hands a file to
 * playFile, which creates its own MediaPlayer.
 */
package com.velrerel.quizbank.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.navigation.NavHostController
import com.velrerel.quizbank.currentEntry
import com.velrerel.quizbank.data.ToastUtil
import java.io.File

/** 发音批改：录音 / 播放原音 / 播放我的录音 / 再次批改(后端待接入)。 */
@Composable
fun PronounceScreen(sentence: String, audioFile: String?, onBack: () -> Unit) {
    val ctx = LocalContext.current
    // Seeded once from the current grant status when the screen is first composed; after that only
    // the launcher callback below changes it.
    val hasPermission = remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED,
        )
    }
    // The callback stores the dialog result and shows a toast on denial; it does not start
    // recording, so after granting the user taps the button again.
    val permLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { granted ->
        hasPermission.value = granted
        if (!granted) ToastUtil.show(ctx, "未授予录音权限，无法录音")
    }

    // Remembered so the same controller, with its recording state and lastFile, survives
    // recompositions.
    val rec = remember { RecorderController(ctx) }
    // The Unit key makes this effect run once, so release happens only when the screen leaves
    // composition.
    DisposableEffect(Unit) { onDispose { rec.release() } }
    var isRecording by remember { mutableStateOf(false) }

    fun toggleRecord() {
        // The stop branch clears isRecording even when stop() returns null; only a non-null file
        // produces the "saved" toast.
        if (isRecording) {
            val f = rec.stop()
            isRecording = false
            if (f != null) ToastUtil.show(ctx, "已保存录音")
        } else {
            // Without permission the tap only opens the system request and returns.
            if (!hasPermission.value) {
                permLauncher.launch(Manifest.permission.RECORD_AUDIO)
                return
            }
            // Each recording gets a new file named by the current time in milliseconds, so earlier
            // takes in pronounce/ are not overwritten.
            val dir = File(ctx.getExternalFilesDir(null), "pronounce").apply { mkdirs() }
            val out = File(dir, "${System.currentTimeMillis()}.m4a")
            // isRecording turns true only when start reports success, so a failed start leaves the
            // button in its idle look.
            if (rec.start(out)) isRecording = true
        }
    }

    fun playOriginal() {
        // A null or blank audioFile counts as missing. For example, "a.mp3" resolves to
        // english/listening/a.mp3 under the app's external files directory, and it plays only if
        // that path is an existing regular file.
        val name = audioFile?.takeIf { it.isNotBlank() }
        val f = name?.let { File(File(ctx.getExternalFilesDir(null), "english/listening"), it) }
        if (f == null || !f.isFile) {
            ToastUtil.show(ctx, "原音文件缺失")
            return
        }
        playFile(ctx, f)
    }

    fun playMyRecord() {
        // Uses whatever file the controller last recorded. Before any recording, or after that
        // file has been deleted, it shows the "record first" toast instead.
        val f = rec.lastFile
        if (f == null || !f.isFile) {
            ToastUtil.show(ctx, "请先录音")
            return
        }
        playFile(ctx, f)
    }

    fun reCheck() {
        // 后端尚未接入，仅提示。
        ToastUtil.show(ctx, "再次批改待后端接入")
    }

    Scaffold(
        topBar = { QuizTopBar("发音批改", onBack = onBack) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { p ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(p)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(8.dp))

            // 参考答案卡。
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surface,
                ),
            ) {
                Column(
                    modifier = Modifier.padding(20.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        "跟读答案",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // openPronounce sends " " for an empty sentence. ifBlank also treats that
                    // single space as blank, so the placeholder text appears rather than an empty
                    // line.
                    Text(
                        sentence.ifBlank { "题库答案更新中" },
                        modifier = Modifier.padding(top = 8.dp),
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }

            Spacer(Modifier.height(24.dp))

            // 大录音按钮。
            Button(
                onClick = { toggleRecord() },
                modifier = Modifier.size(88.dp),
                shape = CircleShape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (isRecording)
                        MaterialTheme.colorScheme.error
                    else
                        MaterialTheme.colorScheme.primary,
                ),
            ) {
                Text(
                    if (isRecording) "■" else "",
                    fontSize = 30.sp,
                    color = if (isRecording) MaterialTheme.colorScheme.onError
                    else MaterialTheme.colorScheme.onPrimary,
                )
            }
            Text(
                if (isRecording) "录音中… 再点一下结束" else "点按开始录音",
                modifier = Modifier.padding(top = 8.dp),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            Spacer(Modifier.height(24.dp))

            // 两个播放按钮并排。
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // weight(1f) on both buttons splits the row width equally after the 12dp spacing.
                OutlinedButton(onClick = { playOriginal() }, modifier = Modifier.weight(1f)) {
                    Text("播放原音")
                }
                OutlinedButton(onClick = { playMyRecord() }, modifier = Modifier.weight(1f)) {
                    Text("播放我的录音")
                }
            }

            Spacer(Modifier.height(12.dp))

            Button(onClick = { reCheck() }, modifier = Modifier.fillMaxWidth()) {
                Text("再次批改")
            }

            Spacer(Modifier.height(20.dp))
        }
    }
}

/**
 * Each call creates a new player, so taps in a row overlap instead of restarting. The player
 * releases itself on completion. An error from setDataSource, prepare or start releases it and
 * shows a toast.
 */
private fun playFile(ctx: Context, file: File) {
    val player = MediaPlayer()
    runCatching {
        player.apply {
            setDataSource(file.absolutePath)
            // prepare() is the synchronous MediaPlayer call, so the calling thread waits until the
            // file is ready to play.
            prepare()
            setOnCompletionListener { it.release() }
            start()
        }
    }.onFailure { player.release(); ToastUtil.show(ctx, "音频播放失败") }
}

/** 某题的作答录音：pronounce/<题 id>.m4a。 */
internal fun pronounceRecordFile(ctx: Context, qid: String): File =
    File(File(ctx.getExternalFilesDir(null), "pronounce"), "$qid.m4a")

/** 打开发音批改页；句子为空时传一个空格，路由段才不为空。 */
internal fun NavHostController.openPronounce(sentence: String, audioFile: String) =
    navigate("pronounce/${Uri.encode(sentence.ifBlank { " " })}?audioFile=${Uri.encode(audioFile)}")

/**
 * Entry point for the pronounce route; it takes sentence and audioFile from the current back-stack
 * entry's arguments.
 */
@Composable
internal fun pronounceScreen(nav: NavHostController) {
    val args = currentEntry().arguments
    // A missing sentence becomes "" and shows the placeholder. A missing audioFile stays null, so
    // playOriginal reports the original audio as missing. Back pops this entry off the navigation
    // stack.
    PronounceScreen(args?.getString("sentence") ?: "", args?.getString("audioFile"), onBack = { nav.popBackStack() })
}
