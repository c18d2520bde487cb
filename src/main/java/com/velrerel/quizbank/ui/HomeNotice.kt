/*
 * Holds one home notice; level defaults to "normal" and route to empty.
 */
package com.velrerel.quizbank.ui

data class HomeNotice(val title: String, val body: String, val level: String = "normal", val route: String = "")
