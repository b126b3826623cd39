package com.zenbedor.perler.ui.perler

/**
 * Whether a bead colour in the generated pattern needs white text. The generated pattern uses the
 * same luminance rule as the on-screen overlays, so a label reads the same in both.
 */
internal fun isDarkForGeneratedPattern(color: Int): Boolean = color.isDarkColor()
