package com.velrerel.quizbank.ui

import android.content.Context
import com.velrerel.quizbank.data.Question
import com.velrerel.quizbank.data.Repo

/** 深度练习一轮：从题库抽取 15 题。 */
fun drawDepthQuestions(ctx: Context, bankId: String): List<Question> =
    Repo.drawDepth(ctx, bankId, 15)
