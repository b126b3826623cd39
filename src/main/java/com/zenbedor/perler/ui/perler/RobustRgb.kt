/*
 * Immutable colour sample with red, green and blue channels plus a separate brightness value.
 */
package com.zenbedor.perler.ui.perler

data class RobustRgb(
    val red: Double,
    val green: Double,
    val blue: Double,
    val brightness: Double,
)
