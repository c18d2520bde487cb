package com.velrerel.quizbank

import android.content.Context
import androidx.compose.runtime.MutableState
import com.velrerel.quizbank.data.Repo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadPaperCount(ctx: Context, bid: String, srcId: String, count: MutableState<Int>) {
    // Only the catalog read runs on IO; the state is written back on the caller's context.
    count.value = withContext(Dispatchers.IO) { paperQuestionCount(ctx, bid, srcId) }
}

// Falls back to the size of a drawn mock exam when the paper or its question list is missing.
fun paperQuestionCount(ctx: Context, bid: String, srcId: String): Int {
    // A null catalog also takes the mock-exam fallback.
    val cat = Repo.catalog(ctx, bid)
    return cat?.papers?.find { it.paperId == srcId }?.questionIds?.size
        ?: Repo.drawMock(ctx, bid).size
}
