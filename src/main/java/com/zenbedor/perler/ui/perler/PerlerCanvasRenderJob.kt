/*
 * Renders the recognized display image from the given color buckets and grid, sized to the bitmap,
 * and yields null when either input is missing.
 */
package com.zenbedor.perler.ui.perler

import android.graphics.Bitmap

class PerlerCanvasRenderJob(
    private val renderBuckets: List<OCRColorBucket>?,
    private val renderGrid: GridData?,
    private val bitmap: Bitmap,
) {
    /**
     * The bitmap supplies only its width and height here, not its pixels.
     */
    operator fun invoke(): Bitmap? = renderBuckets?.let { buckets ->
        renderGrid?.let { grid ->
            RecognizedDisplayImageRenderer.render(
                buckets = buckets,
                imageWidth = bitmap.width,
                imageHeight = bitmap.height,
                grid = grid,
            )
        }
    }
}
