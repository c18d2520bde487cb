/*
 * Shows a paged listening and speaking quiz for one channel id. It loads the question data off the
 * main thread and refreshes external answers alongside. The chapterId string picks the question
 * set: it is first parsed as a type channel or a chapter-plus-type channel, then compared against
 * fixed special ids, and otherwise treated as a chapter whose child chapters are searched when it
 * has no direct questions. The chosen questions are turned into steps, and a single index state
 * pages through them, rebuilding each page by key and choosing between a speaking control bar and
 * a plain next-button bar. The small route functions at the end only map navigation arguments onto
 * the screen's parameters.
 */
package com.velrerel.quizbank.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.velrerel.quizbank.currentEntry

import com.velrerel.quizbank.data.ExternalAnswers
import com.velrerel.quizbank.data.LType
import com.velrerel.quizbank.data.ListeningData
import com.velrerel.quizbank.data.ListeningPrefs
import com.velrerel.quizbank.data.ListeningRepo
import com.velrerel.quizbank.data.Repo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun ListeningQuizScreen(
    chapterId: String,
    onBack: () -> Unit,
    onOpenPronounce: (word: String, audioBase: String) -> Unit,
    assetName: String = "listening.jsonz",
    initialIndex: Int = 0,
) {
    val ctx = LocalContext.current

    // 加载外部答案文件
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the refresh runs once when the screen enters composition, not on each
        // recomposition; nothing below waits for it to finish.
        withContext(Dispatchers.IO) {
            ExternalAnswers.refresh(ctx)
        }
    }

    // Has no keys, so the asset is loaded once per entry into composition; a later change to
    // assetName does not trigger a reload.
    val data by produceState<ListeningData?>(null) {
        value = withContext(Dispatchers.IO) { ListeningRepo.load(ctx, assetName) }
    }
    // While data is still null, only an empty scaffold with the top bar is drawn and the function
    // returns early, so none of the remembered values below exist until loading finishes.
    val d = data ?: run {
        Scaffold(topBar = { QuizTopBar("听力会话", onBack = onBack) }) { }
        return
    }

    // 类型通道过滤：chapterId 形如 "__type_s01_seq__"
    val typeFilter = remember(chapterId) { parseTypeFilter(chapterId) }
    // 章节+题型过滤：chapterId 形如 "__chaptertype_章节id_s01_seq__"
    val chapterTypeFilter = remember(chapterId) { parseChapterTypeFilter(chapterId) }
    // Keyed on d and chapterId, so a shuffled order stays fixed across recompositions, and
    // favorite or deleted marks changed during the session are not reflected until one of these
    // keys changes.
    val questions = remember(d, chapterId) {
        when {
            chapterTypeFilter != null -> {
                val (filterChapterId, type, mode) = chapterTypeFilter
                // 先尝试用 contentId 直接匹配
                var qs = d.questions.filter { it.type == type && it.contentId == filterChapterId }
                // 若为空，可能章节ID是parent，找所有子章节
                if (qs.isEmpty()) {
                    // Fallback when no question's contentId equals the id: gather the ids of
                    // chapters whose parent is that id, so parent "c1" with children "c1a" and
                    // "c1b" collects both children's questions, still limited to the one type.
                    val childCids = d.chapters.filter { it.parent == filterChapterId }.map { it.id }.toHashSet()
                    qs = d.questions.filter { it.type == type && it.contentId in childCids }
                }
                // Deleted questions are removed after the fallback, so both lookup paths are
                // covered; if every match is deleted, the list is empty and the empty-state text
                // is shown.
                qs = ListeningPrefs.filterDeleted(qs)
                // 根据 mode 决定排序
                when (mode) {
                    "random" -> qs.shuffled()
                    else -> qs  // "seq" 或其他都按原顺序
                }
            }
            typeFilter != null -> {
                val (type, mode) = typeFilter
                val qs = ListeningPrefs.filterDeleted(d.questions.filter { it.type == type })
                // 根据 mode 决定排序
                when (mode) {
                    "random" -> qs.shuffled()
                    else -> qs  // "seq" 或其他都按原顺序
                }
            }
            // "__golden__" and "__speaking_all__" build the same list: non-deleted questions whose
            // type LType.isSpeaking accepts, in source order.
            chapterId == "__golden__" ->
                ListeningPrefs.filterDeleted(d.questions.filter { LType.isSpeaking(it.type) })
            chapterId == "__speaking_all__" ->
                ListeningPrefs.filterDeleted(d.questions.filter { LType.isSpeaking(it.type) })
            chapterId == "__speaking_random__" ->
                ListeningPrefs.filterDeleted(d.questions.filter { LType.isSpeaking(it.type) }).shuffled() // 随机顺序
            chapterId == "__favorites__" -> ListeningPrefs.filterDeleted(d.questions.filter {   // ← 收藏题
                LType.isSpeaking(it.type) && ListeningPrefs.isFav(it.id)
            })
            // This is the only branch without filterDeleted; it keeps just the speaking questions
            // that are marked deleted.
            chapterId == "__deleted__" -> d.questions.filter {  // ← 删除题
                LType.isSpeaking(it.type) && ListeningPrefs.isDeleted(it.id)
            }
            else -> {
                // Unlike the chapter-type branch, there is no type restriction here, and deleted
                // questions are filtered separately on the direct lookup and on the child lookup.
                var qs = ListeningPrefs.filterDeleted(ListeningRepo.questionsByChapter(d, chapterId))
                // 若直接匹配为空，可能章节ID是parent，找所有子章节
                if (qs.isEmpty()) {
                    val childCids = d.chapters.filter { it.parent == chapterId }.map { it.id }.toHashSet()
                    qs = ListeningPrefs.filterDeleted(d.questions.filter { it.contentId in childCids })
                }
                qs
            }
        }
    }
    // total counts steps, not questions, so paging and the subtitle follow whatever list
    // buildStepsFromQuestions returns.
    val steps = remember(d, chapterId) { buildStepsFromQuestions(d, questions) }
    val title = remember(d, chapterId) {
        when {
            chapterTypeFilter != null -> {
                val (filterChapterId, type, _) = chapterTypeFilter
                // Only s01, s02 and s03 get their own labels; any other type code falls through to
                // the generic conversation label.
                val typeLabel = when (type) {
                    "s01" -> "朗读题"
                    "s02" -> "口述题"
                    "s03" -> "简答题"
                    else -> "会话题"
                }
                // If no chapter matches, the raw chapter id from the channel string is used as the
                // title.
                val chName = d.chapters.firstOrNull { it.id == filterChapterId }?.title ?: filterChapterId
                "$chName · $typeLabel"
            }
            typeFilter != null -> {
                val (type, _) = typeFilter
                when (type) {
                    "s01" -> "朗读题"
                    "s02" -> "口述题"
                    "s03" -> "简答题"
                    else -> "会话题"
                }
            }
            chapterId == "__golden__" -> "黄金会话题"
            chapterId == "__speaking_all__" -> "顺序练习"
            chapterId == "__speaking_random__" -> "随机练习"
            chapterId == "__favorites__" -> "收藏题"
            chapterId == "__deleted__" -> "删除题"
            else -> d.chapters.firstOrNull { it.id == chapterId }?.title ?: "听力会话"
        }
    }
    val total = steps.size
    // Reset only when chapterId changes. The start index is clamped into range: initialIndex 7
    // with 5 steps gives 4, and with 0 steps any value gives 0, because the upper bound is raised
    // to at least 0.
    var index by remember(chapterId) { mutableStateOf(initialIndex.coerceIn(0, (total - 1).coerceAtLeast(0))) }
    var dictWord by remember { mutableStateOf<String?>(null) }

    // 记录最近一次会话的"频道 + 题号"。
    // 只要在该频道下成功打开并浏览，就同步写入本地。
    val lastFilterType = typeFilter?.first ?: chapterTypeFilter?.type
    // Saves on every page change while a type or chapter-type channel has steps. For the
    // chapter-type channel only the type code is stored, not the chapter id, and no other channel
    // saves at all.
    LaunchedEffect(lastFilterType, index, total) {
        if (lastFilterType != null && total > 0) {
            ListeningPrefs.saveLastSpeak(lastFilterType, index)
        }
    }

    Scaffold(
        topBar = {
            QuizTopBar(
                title = title,
                subtitle = if (total > 0) "第 ${index + 1} / $total 题" else "本章暂无题目",
                onBack = onBack,
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        if (total == 0) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text("本章暂无题目", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else {
            Column(Modifier.fillMaxSize().padding(padding)) {
                // 切题时按题号重建（key），避免沿用上一题的状态
                key(index) {
                    val step = steps[index]
                    // Held inside key(index), so the graded answer starts as null on every page
                    // and is discarded when moving away and coming back.
                    var gradedAnswer by remember { mutableStateOf<String?>(null) }
                    Column(
                        Modifier
                            .weight(1f)
                            .verticalScroll(rememberScrollState())
                            .padding(14.dp),
                    ) {
                        when (step) {
                            is Step.Material -> MaterialContent(step.main, step.subs)
                            is Step.Question -> {
                                // Graded questions report their answer into gradedAnswer, which
                                // gates the next button below; ungraded ones can instead open the
                                // dictionary dialog by setting dictWord.
                                if (LType.isGraded(step.q.type)) {
                                    GradedContent(step.q, gradedAnswer) { gradedAnswer = it }
                                } else {
                                    UngradedContent(step.q, { dictWord = it })
                                }
                            }
                        }
                    }
                    // Speaking questions get their own bar. Next on the last step calls onBack
                    // instead of wrapping around, and previous does nothing at index 0.
                    if (step is Step.Question && LType.isSpeaking(step.q.type)) {
                        // 口语题：使用专用底部控制栏
                        ListeningControlBar(
                            q = step.q,
                            onPrev = { if (index > 0) index-- },
                            onNext = {
                                if (index < total - 1) index++ else onBack()
                            },
                            onOpenPronounce = onOpenPronounce,
                            isDeletedChannel = chapterId == "__deleted__",
                        )
                    } else {
                        // 其它题型：沿用默认上/下一题底栏
                        val canNext = when (step) {
                            is Step.Material -> true
                            is Step.Question -> !LType.isGraded(step.q.type) || gradedAnswer != null
                        }
                        // This default bar has no previous button. For a graded question it stays
                        // disabled until gradedAnswer is set, and on the last step its click
                        // leaves the screen.
                        BottomBar(
                            index = index,
                            total = total,
                            enabled = canNext,
                            isLast = index == total - 1,
                            onClick = { if (index < total - 1) index++ else onBack() },
                        )
                    }
                }
            }
        }
    }

    // Drawn after the Scaffold so it overlays the quiz; dismissing it sets dictWord back to null,
    // which removes it.
    dictWord?.let { w ->
        DictDialog(word = w, entry = Repo.dict(w)) { dictWord = null }
    }
}

// 解析类型通道ID：__type_s01_seq__ → ("s01", "seq")
private fun parseTypeFilter(chapterId: String): Pair<String, String>? {
    // Returns null unless the id has both the prefix and the trailing double underscore.
    if (!chapterId.startsWith("__type_") || !chapterId.endsWith("__")) return null
    val inner = chapterId.removePrefix("__type_").removeSuffix("__")
    // Splits on every underscore, so "__type_s01_seq__" gives ("s01", "seq"); a type code that
    // itself contains an underscore gives more than two parts, and the id is then not treated as a
    // type channel.
    val parts = inner.split("_")
    return when {
        parts.size == 2 && parts[0].isNotEmpty() && parts[1].isNotEmpty() -> parts[0] to parts[1]
        else -> null
    }
}

// 解析章节+题型+模式通道ID：__chaptertype_章ID_s01_seq__ 或 __chaptertype_章ID_s01_random__
private fun parseChapterTypeFilter(chapterId: String): ChapterTypeFilter? {
    if (!chapterId.startsWith("__chaptertype_") || !chapterId.endsWith("__")) return null
    val inner = chapterId.removePrefix("__chaptertype_").removeSuffix("__")
    // "__chaptertype_c12_s01_random__" gives ("c12", "s01", "random"); a chapter id containing its
    // own underscore gives four parts, so this returns null and the id falls through to the plain
    // chapter branch.
    val parts = inner.split("_")
    return when {
        parts.size == 3 && parts.all { it.isNotEmpty() } -> {
            ChapterTypeFilter(parts[0], parts[1], parts[2])
        }
        else -> null
    }
}

@Composable
private fun BottomBar(
    index: Int, total: Int, enabled: Boolean, isLast: Boolean, onClick: () -> Unit,
) {
    // Repeats the same counter text that the top bar's subtitle shows.
    Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp)) {
        Text("第 ${index + 1} / $total 题", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Button(onClick = onClick, modifier = Modifier.fillMaxWidth(), enabled = enabled) {
            Text(if (isLast) "完成" else "下一题")
        }
    }
}

@Composable
internal fun listeningQuizScreen(nav: NavHostController) {
    val args = currentEntry().arguments
    // Missing arguments become an empty chapterId and index 0; the index is clamped again inside
    // the screen.
    ListeningQuizScreen(args?.getString("chapterId") ?: "", { nav.popBackStack() }, nav::openPronounce,
        initialIndex = args?.getInt("idx") ?: 0)
}

@Composable
internal fun goldenScreen(nav: NavHostController) =
    ListeningQuizScreen("__golden__", { nav.popBackStack() }, nav::openPronounce)

/** 按题型刷 asset 里的全部题：__type_<type>_seq__ 通道。 */
@Composable
internal fun listeningSelfScreen(nav: NavHostController) {
    val args = currentEntry().arguments
    // The type argument is inserted into the string as is, so a missing type becomes the text
    // "null", which still parses as a type channel; the mode is always seq.
    ListeningQuizScreen("__type_${args?.getString("type")}_seq__", { nav.popBackStack() }, nav::openPronounce,
        assetName = args?.getString("asset") ?: "listening.jsonz")
}
