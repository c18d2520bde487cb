package com.velrerel.quizbank.ui.motion

import androidx.compose.ui.geometry.Offset

// 记录过渡涟漪的扩散起点。
object TransitionOrigin { var offset: Offset = Offset.Zero }
