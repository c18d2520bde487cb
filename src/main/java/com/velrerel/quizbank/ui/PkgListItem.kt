/*
 * Renders one resource-package row of a lazy list by index, reading selection and progress from
 * shared maps keyed by package id and the package's state from the repository. Rows are disabled
 * while downloading.
 */
package com.velrerel.quizbank.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.velrerel.quizbank.api.ResourcePkg
import com.velrerel.quizbank.api.ResourceRepo

internal class PkgListItem(
    private val items: List<ResourcePkg>,
    private val selected: SnapshotStateMap<String, Boolean>,
    private val progress: SnapshotStateMap<String, Float>,
    private val downloading: MutableState<Boolean>,
) {

    // 包列表
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        val pkg = items[index]
        // A missing selection entry counts as unselected; the change handler is remembered per
        // package and recreated only when pkg changes.
        GuidePkgRow(
            pkg = pkg,
            selected = selected[pkg.id] == true,
            progress = progress[pkg.id],
            state = ResourceRepo.stateOf(pkg.id),
            enabled = !downloading.value,
            onChange = remember(pkg) { PkgSelectedChange(selected, pkg) },
        )
    }
}
