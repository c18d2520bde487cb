package com.velrerel.quizbank.api

/** 题库包状态。 */
enum class PkgState { NOT_INSTALLED, INSTALLED, OUTDATED }
