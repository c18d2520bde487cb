/*
 * Shows a searchable reference list of formulas taken from Repo. FormulaScreen first makes sure
 * Repo is loaded, showing a spinner until it is. It then reads the formula list once and derives
 * the category order and the search hits from it. With an empty query the list is grouped under
 * category headers; otherwise it shows a hit count and the matching cards. FormulaCard draws a
 * single entry, and formulasScreen connects the screen to navigation.
 */
package com.velrerel.quizbank.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.velrerel.quizbank.data.Formula
import com.velrerel.quizbank.data.Repo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 公式速查 */
@Composable
fun FormulaScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Starts as ready when Repo.banks already has entries, so a screen opened after an earlier
    // load skips both the spinner and the reload.
    var ready by remember { mutableStateOf(Repo.banks.isNotEmpty()) }
    var query by remember { mutableStateOf("") }
    LaunchedEffect(Unit) {
        // The Unit key runs this effect once while the screen stays in composition. Repo.init runs
        // on the IO dispatcher so loading does not block the UI thread, and setting ready
        // afterwards recomposes into the list.
        if (!ready) { withContext(Dispatchers.IO) { Repo.init(context) }; ready = true }
    }
    // Returning here keeps the remember calls below from reading Repo before it is initialized.
    if (!ready) { Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator() }; return }
    val q = query.trim()
    // Keyed on ready, which is always true past the early return, so the list is read once per
    // screen instance rather than on every keystroke.
    val formulas = remember(ready) { Repo.formulas() }
    // distinct keeps first-appearance order, so category headers follow the order in which
    // formulas arrive from Repo.
    val categories = remember(formulas) { formulas.map { it.category }.distinct() }
    // Matching is a case-sensitive substring test on the trimmed query across name, formula, note
    // and category. A query of only spaces trims to empty and shows the full grouped list.
    val shown = remember(formulas, q) {
        if (q.isEmpty()) formulas else formulas.filter {
            it.name.contains(q) || it.formula.contains(q) || it.note.contains(q) || it.category.contains(q)
        }
    }

    Scaffold(topBar = { QuizTopBar("公式速查", "航海 / 货运 / 潮汐 / 气象 · 常用常数", onBack) },
        containerColor = MaterialTheme.colorScheme.background) { pad ->
        Column(Modifier.fillMaxSize().padding(pad)) {
            OutlinedTextField(
                value = query, onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp),
                placeholder = { Text("搜索公式") },
                leadingIcon = { Icon(Icons.Default.Search, null) },
                trailingIcon = {
                    if (query.isNotEmpty()) IconButton(onClick = { query = "" }) {
                        Icon(Icons.Default.Clear, null)
                    }
                },
                singleLine = true,
                shape = RoundedCornerShape(12.dp)
            )
            LazyColumn(Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 14.dp, top = 0.dp, end = 14.dp, bottom = 28.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // For each category, a header item is emitted followed by that category's
                // formulas. Each category rescans the whole list, so the work grows with
                // categories times formulas.
                if (q.isEmpty()) {
                    categories.forEach { cat ->
                        item(key = "cat_$cat") {
                            Text(cat, Modifier.padding(start = 4.dp, top = 10.dp, bottom = 4.dp),
                                color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.labelLarge)
                        }
                        // Lazy list keys must be unique, and here they are built from name plus
                        // formula. Two entries sharing both would collide.
                        items(formulas.filter { it.category == cat }, key = { it.name + it.formula }) { FormulaCard(it) }
                    }
                } else {
                    item(key = "hit_title") { SectionTitle("命中 · ${shown.size}") }
                    // The note is added to the key here, so the flat hit list needs name, formula
                    // and note together to be unique.
                    items(shown, key = { it.name + it.formula + it.note }) { FormulaCard(it) }
                    // This item appears after the zero matching cards, so an empty search still
                    // shows a message under the "0" count.
                    if (shown.isEmpty()) item {
                        Text("没有匹配的公式", color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        }
    }
}

@Composable
private fun FormulaCard(f: Formula) {
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
        Column(Modifier.padding(14.dp)) {
            // Weight lets the name take the leftover width and ellipsize on one line, so the
            // category label on the right stays visible.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(f.name, fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleSmall, maxLines = 1,
                    overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                Text(f.category, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall)
            }
            Text(f.formula, Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace,
                style = MaterialTheme.typography.titleLarge)
            Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.Top) {
                // The unit is drawn only when it is non-blank; the note then fills the rest of the
                // row.
                if (f.unit.isNotBlank()) Text(f.unit, Modifier.padding(end = 10.dp),
                    color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.labelMedium)
                Text(f.note, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * Wires the screen's back action to popping the navigation back stack.
 */
@Composable
internal fun formulasScreen(nav: NavHostController) = FormulaScreen { nav.popBackStack() }
