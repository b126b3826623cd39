package com.zenbedor.perler.ui.perler

/** What one chunk yielded: code cells, and axis numbers keyed by "x,y" grid cell. */
internal data class OcrChunkResult(val cells: List<OCRBeadCell>, val numberValues: Map<String, Int>)
