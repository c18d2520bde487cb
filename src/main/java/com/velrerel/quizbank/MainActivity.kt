/*
 * Starts the app and draws its root screen. The activity sets up stored preferences and data
 * holders, starts networking only once privacy consent is on record, and hands AppRoot a callback
 * that starts it later. AppRoot picks a start route once, checks connectivity once, and shows the
 * bottom tab bar and support ball only on the four tab routes. The root box records every press
 * position and the root size, which feed the reveal overlay state. EntryGate shows an exam entry
 * card until its start action swaps in the real content.
 */
package com.velrerel.quizbank

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.School
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.velrerel.quizbank.api.NetworkBoot
import com.velrerel.quizbank.api.ResourceRepo
import com.velrerel.quizbank.api.ResourceStore
import com.velrerel.quizbank.data.ListeningPrefs
import com.velrerel.quizbank.data.PrivacyPrefs
import com.velrerel.quizbank.data.Progress
import com.velrerel.quizbank.data.Settings
import com.velrerel.quizbank.data.WordPrefs
import com.velrerel.quizbank.domain.JudgementRepo
import com.velrerel.quizbank.ui.AiSheet
import com.velrerel.quizbank.ui.ExamEntryCard
import com.velrerel.quizbank.ui.RankPrefs
import com.velrerel.quizbank.ui.SupportFloatingBall
import com.velrerel.quizbank.ui.motion.RevealOverlay
import com.velrerel.quizbank.ui.motion.RevealState
import com.velrerel.quizbank.ui.motion.TransitionOrigin
import com.velrerel.quizbank.ui.motion.RevealEasing
import com.velrerel.quizbank.ui.motion.REVEAL_MS
import com.velrerel.quizbank.ui.theme.QuizBankTheme
import kotlin.math.hypot
import kotlinx.coroutines.launch


/**
 * Single activity that hosts the whole Compose tree; its setup runs on each onCreate, including
 * after the activity is recreated.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // PrivacyPrefs is initialized before the consent check below reads PrivacyPrefs.agreed.
        PrivacyPrefs.init(this)
        Progress.init(this)
        ListeningPrefs.init(this)
        WordPrefs.init(this)
        JudgementRepo.load(this)
        ResourceStore.init(this)
        ResourceRepo.init(this)
        // 用户同意隐私政策前不初始化网络；
        // 尚未同意时，由 AppRoot 收到同意后回调执行 NetworkBoot.init()。
        if (PrivacyPrefs.agreed) NetworkBoot.init(this)
        // The lambda captures this activity, so whenever the navigation host invokes
        // onEnsureNetwork, the network starts with the activity as its context.
        setContent { AppRoot { NetworkBoot.init(this) } }
    }
}


/**
 * 根 Composable。
 * [onEnsureNetwork]：传给导航宿主的网络检查回调。
 */
@Composable
fun AppRoot(onEnsureNetwork: () -> Unit = {}) {
    // 主题跟随应用内设置
    QuizBankTheme(variant = Settings.themeMode, highContrast = Settings.highContrast) {
        val nav = rememberNavController()
        val ctx = androidx.compose.ui.platform.LocalContext.current
        // 没有段位 → 启动直接进段位页选一次
        val needRank = remember { RankPrefs.current(ctx) == null }
        // Consent is checked before rank, so a user who has neither agreed nor picked a rank
        // starts at "login", not "rank".
        val startRoute = remember {
            when {
                !PrivacyPrefs.agreed -> "login" // 没同意协议 → 先进登录页
                needRank -> "rank"
                else -> "home"
            }
        }
        // 启动时检查一次网络，底栏据此提示
        var offline by remember { mutableStateOf(false) }
        // Keyed on Unit, so the check runs once per composition; the offline banner does not
        // update if connectivity changes afterwards.
        LaunchedEffect(Unit) {
            offline = !com.velrerel.quizbank.data.Net.isOnline(ctx)
        }
        val backStack by nav.currentBackStackEntryAsState()
        // route is null until the graph has a current entry, which keeps showSupport false during
        // that first frame.
        val route = backStack?.destination?.route
        // 四个主 Tab 页才显示底栏和客服浮球
        val showSupport = route == "home" || route == "english" || route == "board" || route == "mine"

        val scope = rememberCoroutineScope()
        // reveal holds the ring radius in pixels and doReveal whether the overlay is active; both
        // are read by RevealOverlay at the end of the root box.
        val reveal = remember { Animatable(0f) }
        var doReveal by remember { mutableStateOf(false) }
        var revealOrigin by remember { mutableStateOf(Offset.Zero) }
        var revealSize by remember { mutableStateOf(IntSize.Zero) }
        val ringTint = MaterialTheme.colorScheme.primary

        // 从 TransitionOrigin 记下的位置扩张光环，半径取根布局对角线的 0.55 倍
        fun fireRevealRing() {
            val o = TransitionOrigin.offset
            if (o == Offset.Zero || doReveal || revealSize.width == 0) return
            revealOrigin = o
            val target = hypot(revealSize.width.toFloat(), revealSize.height.toFloat()) * 0.55f
            scope.launch {
                doReveal = true
                reveal.snapTo(0f)
                reveal.animateTo(target, tween(REVEAL_MS, easing = RevealEasing))
                doReveal = false
            }
        }
        // Pops only when an entry lies beneath the current one, so this callback never empties the
        // back stack.
        fun navBackIfPossible() {
            if (nav.previousBackStackEntry == null) return
            nav.popBackStack()
        }

        // The root box stores its pixel size on every size change and observes every press through
        // pointerInput.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .onSizeChanged { revealSize = it }
                .pointerInput(Unit) {
                    // 只观察不消费：记下最近一次按下的位置
                    awaitEachGesture {
                        // Children handle the pointer event before this parent in the main pass,
                        // so requireUnconsumed = false is needed to still see presses on buttons;
                        // nothing here consumes the event, so children behave as before.
                        val down = awaitFirstDown(requireUnconsumed = false)
                        TransitionOrigin.offset = down.position
                    }
                }
        ) {
            // Remembered inside the root box, so the sheet's open flag is shared by the support
            // ball that sets it and the sheet that clears it.
            val aiSheetUp = remember { mutableStateOf(false) }
            Scaffold(
                bottomBar = {
                    if (showSupport) {
                        Column {
                            // The offline notice sits in the same column above the tab bar, so it
                            // appears only on tab routes.
                            if (offline) {
                                Text(
                                    "当前没有网络",
                                    modifier = Modifier.fillMaxWidth().padding(4.dp),
                                    textAlign = TextAlign.Center,
                                    fontSize = 12.sp,
                                )
                            }
                            NavigationBar {
                                listOf("home", "english", "board", "mine").forEach { r ->
                                    val (icon, name) = when (r) {
                                        "home" -> Icons.Filled.School to "高中"
                                        "english" -> Icons.Filled.MenuBook to "大学"
                                        "board" -> Icons.Filled.Headphones to "听力"
                                        else -> Icons.Filled.Person to "我的"
                                    }
                                    // Tapping the already selected tab does nothing, because the
                                    // click handler navigates only when selected is false.
                                    val selected = route == r
                                    NavigationBarItem(
                                        selected = selected,
                                        onClick = {
                                            if (!selected) {
                                                // popUpTo the start destination drops the other
                                                // tabs' entries and saves their state,
                                                // launchSingleTop avoids a duplicate copy, and
                                                // restoreState brings back what was saved. For
                                                // example, moving from "home" to "english" and back
                                                // restores the "home" state. The start destination
                                                // itself is not inclusive, so it stays at the bottom
                                                // of the stack.
                                                nav.navigate(r) {
                                                    popUpTo(nav.graph.startDestinationId) { saveState = true }
                                                    launchSingleTop = true
                                                    restoreState = true
                                                }
                                            }
                                        },
                                        icon = { Icon(icon, contentDescription = name) },
                                        label = { Text(name, fontSize = 12.sp) },
                                        alwaysShowLabel = true,
                                    )
                                }
                            }
                        }
                    }
                },
                content = { inner ->
                    AppNavHost(
                        nav,
                        startRoute,
                        onEnsureNetwork = onEnsureNetwork,
                        onRequestRevealBack = { navBackIfPossible() },
                        modifier = Modifier.padding(inner),
                    )
                },
            )

            // 客服浮球：底部居中，离底 96dp
            if (showSupport) {
                // Drawn after the Scaffold so it sits above the content; the 96dp bottom padding
                // keeps it clear of the tab bar.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(bottom = 96.dp),
                    contentAlignment = Alignment.BottomCenter,
                ) {
                    SupportFloatingBall { aiSheetUp.value = true }
                }
            }
            // Drawn after the Scaffold and the ball, so the ring covers both. Its state is rebuilt
            // on each recomposition from the current animated radius.
            RevealOverlay(
                RevealState(
                    active = doReveal,
                    origin = revealOrigin,
                    radius = reveal.value,
                    color = ringTint,
                ),
            )
            // Composed last, so the sheet appears over everything else; dismissing it clears the
            // shared flag and removes it.
            if (aiSheetUp.value) {
                AiSheet("support", onDismiss = { aiSheetUp.value = false })
            }
        }
    }
}

/** 先显示考试入口卡片，点开始后换成 [content]。 */
@Composable
internal fun EntryGate(title: String, count: Int, content: @Composable () -> Unit) {
    // Plain remember keeps the card's dismissal across recompositions but not after EntryGate
    // leaves the composition or the activity is recreated; the card then shows again. There is no
    // way back from content to the card.
    var showEntry by remember { mutableStateOf(true) }
    if (showEntry) {
        ExamEntryCard(title, count) { showEntry = false }
    } else {
        content()
    }
}
