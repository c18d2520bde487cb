package com.velrerel.quizbank.ui

// 科目动画类型
enum class SubjectAnim { ROSE, PLIMSOLL, PORT, LIGHTS, HANDOVER, WAVE }
