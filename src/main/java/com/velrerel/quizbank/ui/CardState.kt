/*
 * Enumerates five card states in a fixed order, with NONE first.
 */
package com.velrerel.quizbank.ui

internal enum class CardState { NONE, RIGHT, WRONG, UNGRADED, ANSWERED }
