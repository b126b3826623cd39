/*
 * Holds a major period defaulting to 10 and two optional phases defaulting to null.
 */
package com.zenbedor.perler.ui.perler

data class GridLineStyle(
    val majorPeriod: Int = 10,
    val verticalMajorPhase: Int? = null,
    val horizontalMajorPhase: Int? = null
) {
    companion object {
        val Fallback = GridLineStyle()
    }
}
