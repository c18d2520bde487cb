/*
 * Draws the star icon with a sparkle burst centred on it. Scale and rotation are read from the two
 * Animatables inside graphicsLayer, so animations driven elsewhere, such as by animateStar, update
 * the layer without recomposing. The starred flag only chooses the tint.
 */
package com.velrerel.quizbank.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

import com.velrerel.quizbank.ui.components.Sparkles

@Composable
internal fun StarButton(
    starScale: Animatable<Float, AnimationVector1D>,
    starRot: Animatable<Float, AnimationVector1D>,
    starred: Boolean,
    starSparkle: Boolean,
    onSetStarSparkle: (Boolean) -> Unit,
) {
    // The Box centres the 56 dp sparkle area over the icon so the burst radiates from the star.
    androidx.compose.foundation.layout.Box(contentAlignment = androidx.compose.ui.Alignment.Center) {
        // A starred item gets the fixed gold tint; otherwise the theme's onSurfaceVariant colour
        // is used.
        Icon(
            Icons.Filled.Star,
            "收藏",
            modifier = Modifier
                .graphicsLayer { scaleX = starScale.value; scaleY = starScale.value; rotationZ = starRot.value },
            tint = if (starred) androidx.compose.ui.graphics.Color(0xFFF2A93B) else MaterialTheme.colorScheme.onSurfaceVariant
        )
        // onFinished clears the caller's flag, so Sparkles stays inactive until the flag is set true
        // again.
        Sparkles(play = starSparkle, modifier = Modifier.size(56.dp), count = 12, onFinished = { onSetStarSparkle(false) })
    }
}
