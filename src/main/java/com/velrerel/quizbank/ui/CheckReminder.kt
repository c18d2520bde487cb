/*
 * Shows the word-lookup reminder only for English navigation, and only when Progress has no
 * opt-out set.
 */
package com.velrerel.quizbank.ui

import com.velrerel.quizbank.data.Progress

/** 英语题库入口：未设置“不再提醒”时显示查词提醒。 */
internal fun checkReminder(isNavEnglish: Boolean, setShowReminder: (Boolean) -> Unit) {
    if (isNavEnglish && !Progress.dontRemindWordLookup()) setShowReminder(true)
}
