package com.zenbedor.perler.ui.perler

import androidx.compose.ui.graphics.Color

/**
 * One falling confetti piece of the completion celebration; fractions are of the screen size and
 * the fall time.
 */
internal data class ConfettiParticle(
    val xFraction: Float,
    val delayFraction: Float,
    val drift: Float,
    val speed: Float,
    val rotation: Float,
    val color: Color,
)
