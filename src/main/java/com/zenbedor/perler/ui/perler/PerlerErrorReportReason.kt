/*
 * Error report categories, each with a raw value and a display title.
 */
package com.zenbedor.perler.ui.perler

enum class PerlerErrorReportReason(val rawValue: String, val title: String) {
    PatternArea("pattern_area", "图纸区域识别不准确"),
    GridAlignment("grid_alignment", "网格对不齐"),
    ColorNumber("color_number", "色号识别不完全"),
    Other("other", "其他"),
}
