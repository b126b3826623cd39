/*
 * Choices of grid display color, each pairing a shown title with a Compose color built from red,
 * green and blue fractions; Black reuses Color.Black.
 */
package com.zenbedor.perler.ui.perler

import androidx.compose.ui.graphics.Color

enum class GridDisplayColor(val title: String, val color: Color) {
    Yellow("\u9ec4\u8272", Color(0.95f, 0.80f, 0.20f)),
    Blue("\u84dd\u8272", Color(0.28f, 0.55f, 0.92f)),
    Red("\u7ea2\u8272", Color(0.88f, 0.28f, 0.32f)),
    Green("\u7eff\u8272", Color(0.28f, 0.65f, 0.42f)),
    Purple("\u7d2b\u8272", Color(0.58f, 0.42f, 0.82f)),
    Black("\u9ed1\u8272", Color.Black)
}
