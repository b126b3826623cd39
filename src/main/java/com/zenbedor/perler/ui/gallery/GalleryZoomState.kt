/*
 * Tracks the zoom scale and pan offset of an image shown fitted inside a viewport. Offsets are
 * measured from the viewport centre. Every path that writes the offset runs it through clamp, so a
 * zoomed image cannot be dragged past its edges. The viewport and image sizes must arrive through
 * updateSize first; until both are positive, the offset stays at zero.
 */
package com.zenbedor.perler.ui.gallery

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import kotlin.math.abs
import kotlin.math.min

internal class GalleryZoomState {
    var scale by mutableFloatStateOf(1f)
        private set
    var offset by mutableStateOf(Offset.Zero)
        private set

    private var viewport = IntSize.Zero
    private var image = IntSize.Zero

    fun updateSize(viewport: IntSize? = null, image: IntSize? = null) {
        if (viewport != null) this.viewport = viewport
        if (image != null) this.image = image
        // The bounds depend on both sizes, so a size change re-clamps the existing offset.
        offset = clamp(offset, scale)
    }

    fun reset() {
        scale = 1f
        offset = Offset.Zero
    }

    /**
     * Returns true only when zoomed in and the clamped move along the dominant axis exceeds half a
     * pixel, so a drag against an edge already reached reports false.
     */
    fun canPan(pan: Offset): Boolean {
        if (scale <= 1f) return false
        val next = clamp(offset + pan, scale)
        return if (abs(pan.x) > abs(pan.y)) {
            abs(next.x - offset.x) > 0.5f
        } else {
            abs(next.y - offset.y) > 0.5f
        }
    }

    fun transform(zoom: Float, pan: Offset, centroid: Offset) {
        val target = (scale * zoom).coerceIn(1f, 5f)
        // The centroid becomes centre-relative, and the offset is scaled around it so the point
        // under the fingers stays put. From scale 1 to 2 with the centre at x = 100 and offset 0,
        // the result is 100 + (0 - 100) * 2 = -100, before pan and clamp.
        val center = centroid - Offset(viewport.width / 2f, viewport.height / 2f)
        offset = clamp(center + (offset - center) * (target / scale) + pan, target)
        scale = target
    }

    /**
     * Uses the same focus math as transform but only returns the offset, leaving state unchanged.
     */
    fun offsetForScale(target: Float, focus: Offset): Offset {
        val center = focus - Offset(viewport.width / 2f, viewport.height / 2f)
        return clamp(center + (offset - center) * (target / scale), target)
    }

    fun setTransform(scale: Float, offset: Offset) {
        this.scale = scale.coerceIn(1f, 5f)
        this.offset = clamp(offset, this.scale)
    }

    private fun clamp(value: Offset, scale: Float): Offset {
        if (image.width <= 0 || image.height <= 0 || viewport.width <= 0 || viewport.height <= 0) {
            return Offset.Zero
        }
        // With a 1000x2000 viewport and a 500x500 image, fitScale is 2. At scale 2 this gives maxX
        // = (2000 - 1000) / 2 = 500 and maxY = 0.
        val fitScale = min(
            viewport.width.toFloat() / image.width,
            viewport.height.toFloat() / image.height,
        )
        val maxX = ((image.width * fitScale * scale - viewport.width) / 2f).coerceAtLeast(0f)
        val maxY = ((image.height * fitScale * scale - viewport.height) / 2f).coerceAtLeast(0f)
        return Offset(
            x = value.x.coerceIn(-maxX, maxX),
            y = value.y.coerceIn(-maxY, maxY),
        )
    }
}
