/*
 * A rectangle in pixel coordinates with double precision.
 */
package com.zenbedor.perler.ui.perler

data class PatternRect(val left: Double, val top: Double, val right: Double, val bottom: Double) {
    val width: Double get() = right - left
    val height: Double get() = bottom - top
}
