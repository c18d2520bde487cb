/*
 * Holds one home activity entry's icon, title, description and optional route.
 */
package com.velrerel.quizbank.ui

data class HomeActivity(val icon: Int, val title: String, val desc: String, val route: String = "")
