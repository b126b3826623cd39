/*
 * Two highlight mask colors, each with a display title and default opacity.
 */
package com.zenbedor.perler.ui.perler

import androidx.compose.ui.graphics.Color

enum class HighlightMaskStyle(
  val title: String,
  val color: Color,
  val defaultOpacity: Float
) {
  White("白色", Color.White, 0.86f),
  Black("黑色", Color.Black, 0.68f)
}
