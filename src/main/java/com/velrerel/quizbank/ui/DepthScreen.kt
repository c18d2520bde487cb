package com.velrerel.quizbank.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Screen colours, derived from the Material theme's colour scheme.
private val Gold @Composable get() = MaterialTheme.colorScheme.primary
/**
 * The dim and faint variants keep the primary hue at lower opacity.
 */
private val GoldDim @Composable get() = MaterialTheme.colorScheme.primary.copy(alpha = 0.45f)
private val GoldFaint @Composable get() = MaterialTheme.colorScheme.primary.copy(alpha = 0.22f)
private val Ink @Composable get() = MaterialTheme.colorScheme.onSurface
private val InkDim @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant
private val InkFainter @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f)

/**
 * Locale.US keeps the digits ASCII on every device, and the eight-digit year-month-day stamp sorts
 * as text in date order.
 */
private fun dayStamp(): String =
    SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
