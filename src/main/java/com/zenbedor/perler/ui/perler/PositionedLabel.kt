/*
 * Immutable record pairing a text label and its index with gridX and gridY coordinates.
 */
package com.zenbedor.perler.ui.perler

data class PositionedLabel(
    val index: Int,
    val label: String,
    val gridX: Int,
    val gridY: Int,
)
