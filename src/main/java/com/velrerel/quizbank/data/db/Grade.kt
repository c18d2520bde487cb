package com.velrerel.quizbank.data.db

/** 判分结果：正确 / 答错 / 待判（无答案键）。 */
enum class Grade { CORRECT, WRONG, UNGRADED }
