package com.velrerel.quizbank.domain

/** 语气态，对应 judgement.json 中 flow 的键。 */
enum class Mood { ADVANCE, IDLE, SOFT }
