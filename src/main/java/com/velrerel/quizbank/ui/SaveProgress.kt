package com.velrerel.quizbank.ui

import com.velrerel.quizbank.data.SrsScheduler
import com.velrerel.quizbank.data.WordProgress

// 保存进度
suspend fun saveProgress(scheduler: SrsScheduler, progress: WordProgress) { scheduler.save(progress) }
