/*
 * One recognized bead at grid x, y, with its label, color and confidence.
 */
package com.zenbedor.perler.ui.perler

data class OCRBeadCell(
    val x: Int,
    val y: Int,
    val label: String,
    val color: Int,
    val isConfident: Boolean,
)
