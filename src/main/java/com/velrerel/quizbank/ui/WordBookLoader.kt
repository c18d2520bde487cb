package com.velrerel.quizbank.ui

import android.content.Context
import com.velrerel.quizbank.data.WordEntry
import com.velrerel.quizbank.data.WordRepo

/** 读取背诵用主词库 words_all.jsonz。 */
internal suspend fun loadWordBook(ctx: Context): List<WordEntry> =
    WordRepo.loadBook(ctx, "words_all.jsonz")
