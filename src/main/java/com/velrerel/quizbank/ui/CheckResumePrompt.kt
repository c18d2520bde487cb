/*
 * Offers to resume the saved mock session when its bank and paper match the current ones and it
 * already holds answers.
 */
package com.velrerel.quizbank.ui

import com.velrerel.quizbank.data.MockSession
import com.velrerel.quizbank.data.Progress

/** 模试（非回放）加载完成后，若有同题库同试卷的未完成考试，弹出续接提示。 */
internal fun checkResumePrompt(
    mock: Boolean, replayRecordId: Long, src: String, srcId: String,
    bankId: String, loading: Boolean, setResumePrompt: (MockSession?) -> Unit,
) {
    // Negative replay ids mean no replay, so any id from zero up suppresses the prompt.
    if (loading || !mock || replayRecordId >= 0L) return
    // Non-paper sources compare against an empty paper id.
    val pid = if (src == "paper") srcId else ""
    val s = Progress.mockSession()
    if (s != null && s.bankId == bankId && s.paperId == pid && s.chosen.isNotEmpty())
        setResumePrompt(s)
}
