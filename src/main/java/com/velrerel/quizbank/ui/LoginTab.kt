/*
 * Lists the two login modes, code and password, that the tab row switches between.
 */
package com.velrerel.quizbank.ui

internal enum class LoginTab { CODE, PWD }
