/*
 * Immutable entry pairing a label with a colour integer, a dark flag and an OCR count.
 */
package com.zenbedor.perler.ui.perler

data class StandardLabel(
    val label: String,
    val color: Int,
    val dark: Boolean,
    val ocrCount: Int,
)
