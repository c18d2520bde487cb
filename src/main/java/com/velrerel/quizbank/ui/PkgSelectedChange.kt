/*
 * Checkbox-style callback that stores a package's checked state in the shared selection map under
 * the package id.
 */
package com.velrerel.quizbank.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.velrerel.quizbank.api.ResourcePkg

// 记录资源包的选中状态
internal class PkgSelectedChange(
    private val selected: SnapshotStateMap<String, Boolean>,
    private val pkg: ResourcePkg,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        selected[pkg.id] = checked
    }
}
