/*
 * Flipping applies x' = pivot − x to column indices, and pixel coordinates are reflected across
 * the image width.
 */
package com.zenbedor.perler.ui.perler

/**
 * Mirrors scan results horizontally: columns around [columnPivot] and pixel
 * coordinates across [imageWidth].
 */
data class PatternMirror(val imageWidth: Int, val columnPivot: Int) {
    fun cell(cell: OCRBeadCell) = cell.copy(x = columnPivot - cell.x)

    /**
     * The grid origin is moved so that mirrored columns land on the same pixels as the reflected
     * image.
     */
    fun grid(grid: GridData) = grid.copy(confirmedX = imageWidth - grid.confirmedX - (columnPivot + 1) * grid.gridSize)

    fun rect(rect: PatternRect) = rect.copy(left = imageWidth - rect.right, right = imageWidth - rect.left)

    fun result(result: OCRScanResult) = result.copy(
        buckets = result.buckets.map { bucket ->
            bucket.copy(
                cells = bucket.cells.map(::cell),
                anchorX = columnPivot - bucket.anchorX,
            )
        },
        unclassified = result.unclassified.map(::cell),
        grid = grid(result.grid),
        patternRect = result.patternRect?.let(::rect),
        gridOffsetStepsX = -result.gridOffsetStepsX,
    )

    fun lineStyle(style: GridLineStyle) = style.copy(
        verticalMajorPhase = positiveModulo((columnPivot + 1) - (style.verticalMajorPhase ?: 0), style.majorPeriod),
    )

    companion object {
        fun forResult(imageWidth: Int, result: OCRScanResult?): PatternMirror {
            val columns = result?.let {
                (it.buckets.flatMap { bucket -> bucket.cells.map(OCRBeadCell::x) } + it.unclassified.map(OCRBeadCell::x))
            }.orEmpty()
            // A pivot of min + max swaps the extreme columns. For columns 2 to 7 the pivot is 9,
            // so 2 maps to 7 and 7 maps to 2. An empty result gives pivot 0.
            val pivot = if (columns.isEmpty()) 0 else columns.min() + columns.max()
            return PatternMirror(imageWidth = imageWidth, columnPivot = pivot)
        }
    }
}
