/*
 * Declares four question type constants.
 */
package com.velrerel.quizbank.ui

enum class QType { SELECT_CN, RECALL, SELECT_EN, LISTEN_SELECT }
