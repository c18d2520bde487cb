package com.velrerel.quizbank.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private class KnotCourseHeaderItem(private val course: String, private val list: List<KnotEntry>) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // For three entries under course A this reads "A · 3 结"; an empty list shows 0.
        val s = "$course · ${list.size} 结"
        Text(text = s, modifier = Modifier.padding(start = 24.dp, top = 18.dp, bottom = 6.dp), color = InkDim, fontSize = 12.sp, letterSpacing = 2.sp)
    }
}
