/*
 * Immutable sample holding row, column, x position, red, green, blue and score values.
 */
package com.zenbedor.perler.ui.perler

data class RobustInkPoint(
    val row: Int,
    val column: Int,
    val x: Int,
    val red: Double,
    val green: Double,
    val blue: Double,
    val score: Double,
)
