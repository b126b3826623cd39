package com.zenbedor.perler.ui.perler

import androidx.compose.ui.graphics.Color

/**
 * Private at top level, so only code in this file can use it.
 */
private data class ConfettiParticle(
    val xFraction: Float,
    val delayFraction: Float,
    val drift: Float,
    val speed: Float,
    val rotation: Float,
    val color: Color,
)
