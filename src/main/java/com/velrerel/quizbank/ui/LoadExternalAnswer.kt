package com.velrerel.quizbank.ui

import android.content.Context
import com.velrerel.quizbank.data.ExternalAnswers

/** 按题目 id 读取外部答案。 */
internal suspend fun loadExternalAnswer(ctx: Context, qid: String): String = ExternalAnswers.get(ctx, qid).orEmpty()
