/*
 * Shows the wrong-answer book for one bank. WrongBookScreen loads the bank's question index on the
 * IO dispatcher and reads wrong ids from Progress. It renders each id as a WrongBookItem, and
 * every row toggles entries in one shared selection map. The bottom bar derives picked from items
 * and selected, and drives the select-all tri-state box. It can mark the picked ids mastered,
 * bumping tick so the list is read again, or start practice through onStart. wrongbookScreen
 * connects this to navigation.
 */
package com.velrerel.quizbank.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.TriStateCheckbox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.state.ToggleableState
import androidx.navigation.NavHostController
import com.velrerel.quizbank.currentEntry
import com.velrerel.quizbank.data.Repo
import com.velrerel.quizbank.data.ToastUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velrerel.quizbank.data.Progress
import com.velrerel.quizbank.data.Question
import com.velrerel.quizbank.data.Rich

/**
 * One row of the wrong-answer list for the question id at [index]. Tapping the row toggles that
 * id in selected.
 */
@Composable
private fun WrongBookItem(
    items: List<String>,
    questionIndex: Map<String, Question>,
    selected: SnapshotStateMap<String, Boolean>,
    bankId: String,
    index: Int
) {
    // index must be valid in items, or this throws.
    val qid = items[index]
    // Null while questionIndex is still the empty map from before the async load, or when the bank
    // has no such id; orEmpty then yields blank, so the title falls back to qid too.
    val q = questionIndex[qid]
    // Fall back to the question id when the stem has no plain text
    val title = q?.let { Rich.plain(it.content) }.orEmpty().ifBlank { qid }
    // A missing key counts as unselected, so the first tap stores true.
    val isSelected = selected[qid] == true
    Card(
        Modifier
            .fillMaxWidth()
            .clickable { selected[qid] = !isSelected },
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (isSelected) MaterialTheme.colorScheme.primary.copy(alpha = 0.08f) else MaterialTheme.colorScheme.surface
        ),
        border = if (isSelected) BorderStroke(1.dp, MaterialTheme.colorScheme.primary) else null
    ) {
        Row(
            Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The box has no click handler of its own, so a tap on it reaches the Card's clickable
            // and toggles the row like any other tap.
            TriCheckbox(isSelected, false)
            Column(
                Modifier
                    .weight(1f)
                    .padding(start = 10.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    title,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // Read during composition. The badge is hidden unless the count is positive, so wc = 3
            // shows "错 3 次" and wc = 0 shows nothing.
            val wc = Progress.wrongCountOf(bankId, qid)
            if (wc > 0) {
                Spacer(Modifier.width(8.dp))
                Text(
                    "错 ${wc} 次",
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .background(MaterialTheme.colorScheme.error.copy(alpha = 0.1f))
                        .padding(horizontal = 6.dp, vertical = 2.dp)
                )
            }
        }
    }
}

/** 勾选框：全选 / 部分选 / 未选；点击由外层行处理 */
@Composable
private fun TriCheckbox(checked: Boolean, partial: Boolean) {
    // partial takes precedence: partial = true gives Indeterminate even when checked is true.
    TriStateCheckbox(
        state = if (partial) ToggleableState.Indeterminate else if (checked) ToggleableState.On else ToggleableState.Off,
        onClick = null,
    )
}

/** 单个题库的错题本：多选后标记已掌握，或直接练这些错题 */
@Composable
fun WrongBookScreen(bankId: String, onBack: () -> Unit, onStart: (String, String, String, String) -> Unit) {
    val ctx = LocalContext.current
    var questionIndex by remember { mutableStateOf<Map<String, Question>>(emptyMap()) }
    // Keyed on bankId, so another bank reloads the index; until then rows show ids as titles.
    LaunchedEffect(bankId) { questionIndex = withContext(Dispatchers.IO) { Repo.index(ctx, bankId) } }
    // Used only as a remember key: incrementing it drops the cached list so wrongIds is read
    // again.
    var tick by remember { mutableStateOf(0) }
    val items = remember(bankId, tick) { Progress.wrongIds(bankId) }
    // Not keyed, so selections survive a tick refresh; picked filters by the current items, so
    // keys for ids no longer listed are ignored.
    val selected = remember { mutableStateMapOf<String, Boolean>() }
    val picked = items.filter { selected[it] == true }
    Scaffold(
        topBar = { QuizTopBar("错题本", "${Repo.bank(bankId)?.bankName.orEmpty()} · ${items.size} 道", onBack) },
        bottomBar = {
            Surface(color = MaterialTheme.colorScheme.surface, shadowElevation = 8.dp) {
                Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Row(Modifier.clickable {
                        // Selects every item if any is unselected, otherwise clears all. With 2 of
                        // 5 picked, all 5 become true; with 5 of 5, all become false. An empty
                        // list makes 0 < 0 false, which changes nothing.
                        val all = picked.size < items.size
                        items.forEach { selected[it] = all }
                    }, verticalAlignment = Alignment.CenterVertically) {
                        // Checked only when the list is non-empty and fully picked; partial when
                        // some but not all are picked; an empty list shows Off.
                        TriCheckbox(items.isNotEmpty() && picked.size == items.size, picked.isNotEmpty() && picked.size < items.size)
                        Text("全选")
                    }
                    Spacer(Modifier.weight(1f))
                    // The handler uses the picked list captured at composition. It removes each id
                    // from selected as it marks it, so the toast reports the original count, and
                    // tick++ re-reads wrongIds so mastered ids drop out.
                    OutlinedButton(enabled = picked.isNotEmpty(), onClick = {
                        picked.forEach { Progress.markMastered(bankId, it); selected.remove(it) }
                        tick++
                        ToastUtil.show(ctx, "已标记 ${picked.size} 道为已掌握")
                    }) { Text("标记已掌握") }
                    // The three "wrong" strings fill the i, s and id segments of the quiz route
                    // built in wrongbookScreen.
                    Button(enabled = items.isNotEmpty(), onClick = { onStart(bankId, "wrong", "wrong", "wrong") }) { Text("练错题") }
                }
            }
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { pad ->
        LazyColumn(
            Modifier.fillMaxSize().padding(pad),
            contentPadding = PaddingValues(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Keys each row by its question id so row state follows the id rather than the
            // position; LazyColumn rejects duplicate keys, so ids in items must be distinct.
            items(items.size, key = WrongBookItemsKey(items) { it }) { WrongBookItem(items, questionIndex, selected, bankId, it) }
        }
    }
}

/**
 * Reads bankId from the current entry's arguments, using an empty string when it is absent. Back
 * pops the stack, and onStart's four strings become quiz/b/i/s/id.
 */
@Composable
internal fun wrongbookScreen(nav: NavHostController) {
    WrongBookScreen(currentEntry().arguments?.getString("bankId").orEmpty(), { nav.popBackStack() }) { b, i, s, id ->
        nav.navigate("quiz/$b/$i/$s/$id")
    }
}
