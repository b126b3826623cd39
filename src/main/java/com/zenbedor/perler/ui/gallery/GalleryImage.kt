/*
 * Shows one gallery image full-screen, loading its bitmap from a source string and supporting tap
 * to close, pinch and pan, and animated double-tap zoom. GalleryImage runs the load as an effect
 * and shows a spinner, the image, or a failure message with a retry button that bumps a counter to
 * rerun the load. GalleryBitmap keeps scale and offset in a GalleryZoomState remembered per
 * bitmap, and three input layers act on it: a horizontal scrollable that is enabled only above
 * scale 1, a tap detector for closing and double-tap zoom, and a custom gesture loop for pinches
 * and vertical pans. A shared job slot holds the running zoom animation so that a new touch,
 * double tap or reset can cancel it first.
 */
package com.zenbedor.perler.ui.gallery

import android.graphics.Bitmap
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculateCentroidSize
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.rememberScrollableState
import androidx.compose.foundation.gestures.scrollable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.zenbedor.perler.ui.common.AppTextButton
import com.zenbedor.perler.util.loadBitmap
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@Composable
fun GalleryImage(
    source: String,
    resetZoom: Boolean,
    onClose: () -> Unit
) {
    val context = LocalContext.current
    // Keyed on source, so switching to another image starts again with no bitmap, no failure and a
    // retry count of zero.
    val imageFailed = remember(source) { mutableStateOf(false) }
    val imageBitmap = remember(source) { mutableStateOf<Bitmap?>(null) }
    val reloadAttempts = remember(source) { mutableIntStateOf(0) }
    // The tap handler under pointerInput(Unit) is never restarted, so it reads the latest onClose
    // through this holder instead of capturing the first one.
    val close = rememberUpdatedState(onClose)

    // Reruns whenever the source changes or the retry counter increases, so pressing retry once (0
    // to 1) restarts the load for the same source.
    LaunchedEffect(source, reloadAttempts.intValue) {
        // Cleared first so that a retry shows the spinner again while the bitmap is still null.
        imageFailed.value = false
        try {
            imageBitmap.value = loadBitmap(context, source)
            // A null result counts as a failure, just like a thrown exception.
            imageFailed.value = imageBitmap.value == null
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            imageFailed.value = true
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(Unit) { detectTapGestures(onTap = { close.value() }) },
        contentAlignment = Alignment.Center
    ) {
        val bitmap = imageBitmap.value
        // A loaded bitmap is shown even if the failure flag is set; the spinner shows only while
        // neither is present.
        when {
            bitmap != null -> GalleryBitmap(bitmap, resetZoom, onClose)
            imageFailed.value -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("图片加载失败", color = Color.White)
                AppTextButton(onClick = { reloadAttempts.intValue += 1 }) { Text("重新加载") }
            }
            else -> CircularProgressIndicator(
                modifier = Modifier.size(28.dp),
                color = Color.White
            )
        }
    }
}

@Composable
fun GalleryBitmap(bitmap: Bitmap, resetZoom: Boolean, onClose: () -> Unit = {}) {
    // Recreated for each new bitmap, so every image starts with its own scale and offset.
    val zoom = remember(bitmap) { GalleryZoomState() }
    val zoomScope = rememberCoroutineScope()
    // Holds the running double-tap animation so that a later gesture or a reset can cancel it
    // before changing the transform.
    val zoomAnimationJob = remember { mutableStateOf<Job?>(null) }
    val close = rememberUpdatedState(onClose)
    // Each scroll delta is applied as a pure horizontal pan at unchanged scale. The offset change
    // that actually happened is returned as consumed, so if the zoom state moves the offset by
    // less than the delta, the remainder counts as not consumed.
    val panScrollState = rememberScrollableState { delta ->
        val before = zoom.offset.x
        zoom.transform(1f, Offset(delta, 0f), Offset.Zero)
        zoom.offset.x - before
    }
    // isScrollInProgress is a key so that a reset requested during a pan is skipped at first and
    // runs once the scroll stops.
    LaunchedEffect(bitmap, resetZoom, panScrollState.isScrollInProgress) {
        zoom.updateSize(null, IntSize(bitmap.width, bitmap.height))
        if (resetZoom && !panScrollState.isScrollInProgress) {
            zoomAnimationJob.value?.cancel()
            zoom.reset()
        }
    }
    // Scale reached by a double tap from the unzoomed state.
    val doubleTapZoomScale = 2.5f
    Box(
        modifier = Modifier
            .fillMaxSize()
            .clipToBounds()
            .semantics(mergeDescendants = false) {
                // Announces the scale as a percentage; for example, 2.5 is read as 250%.
                stateDescription = "缩放 ${(zoom.scale * 100).roundToInt()}%"
            }
            .onSizeChanged { zoom.updateSize(it) }
            .scrollable(
                state = panScrollState,
                orientation = Orientation.Horizontal,
                enabled = zoom.scale > 1f
            )
            .pointerInput(zoom) {
                detectTapGestures(
                    onDoubleTap = { tap ->
                        zoomAnimationJob.value?.cancel()
                        zoomAnimationJob.value = zoomScope.launch {
                            val startScale = zoom.scale
                            val startOffset = zoom.offset
                            // Any scale above 1.01 counts as zoomed in and returns to 1; the small
                            // margin absorbs float error after animations. Otherwise the image
                            // zooms to 2.5.
                            val targetScale = if (startScale > 1.01f) 1f else doubleTapZoomScale
                            val targetOffset = zoom.offsetForScale(targetScale, tap)
                            // Scale and offset are interpolated linearly over 220 ms; at progress
                            // 0.5 from 1 to 2.5 the scale is 1.75.
                            animate(0f, 1f, animationSpec = tween(220)) { progress, _ ->
                                zoom.setTransform(
                                    scale = startScale + (targetScale - startScale) * progress,
                                    offset = startOffset + (targetOffset - startOffset) * progress
                                )
                            }
                        }
                    },
                    onTap = { close.value() }
                )
            }
            .pointerInput(zoom) {
                awaitEachGesture {
                    // Listening on the Initial pass, including already-consumed downs, lets every
                    // touch cancel a running zoom animation before other handlers see it.
                    awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                    zoomAnimationJob.value?.cancel()
                    var transformActive = false
                    var sawMultiPointer = false
                    var cumulativePan = Offset.Zero
                    var totalZoom = 1f
                    do {
                        val event = awaitPointerEvent(PointerEventPass.Initial)
                        // If another handler has already consumed part of this event, the whole
                        // gesture is given up.
                        if (event.changes.any { it.isConsumed }) {
                            break
                        }
                        // Once two fingers have been down together, the gesture stays eligible as
                        // a pinch even after one finger lifts.
                        sawMultiPointer = sawMultiPointer ||
                            event.changes.count { it.pressed } > 1
                        val pan = event.calculatePan()
                        val zoomChange = event.calculateZoom()
                        cumulativePan += pan
                        totalZoom *= zoomChange
                        // Only pinches and vertical pans of a pannable image are taken here;
                        // horizontal drags are left to the scrollable.
                        if (!transformActive) {
                            // Turns the scale change into pixels so it can be compared with the
                            // touch slop; a total zoom of 1.05 over a 200 px finger spread gives
                            // 10 px.
                            val zoomDelta = abs(1f - totalZoom) *
                                event.calculateCentroidSize(useCurrent = false)
                            val touchSlop = viewConfiguration.touchSlop
                            val pastTouchSlop =
                                cumulativePan.getDistance() > touchSlop || zoomDelta > touchSlop
                            // A pan is claimed only when it is mostly vertical and the zoom state
                            // allows panning in that direction; horizontal drags go to the
                            // scrollable.
                            val verticalPanIntent = abs(cumulativePan.y) > abs(cumulativePan.x) &&
                                zoom.canPan(cumulativePan)
                            transformActive = pastTouchSlop &&
                                (sawMultiPointer || verticalPanIntent)
                        }
                        if (transformActive) {
                            val centroid = event.calculateCentroid(useCurrent = false)
                            // The centroid is Unspecified when no pointer was pressed in the
                            // previous event, so no transform is applied then.
                            if (centroid != Offset.Unspecified) {
                                zoom.transform(zoomChange, pan, centroid)
                            }
                            // Consuming the moved pointers keeps the scrollable and the tap
                            // detector from also acting on a pinch or pan that this loop has
                            // claimed.
                            event.changes.forEach { if (it.positionChanged()) it.consume() }
                        }
                        // Waits for the same event's Final pass; if another handler consumed it
                        // before a transform started here, the gesture is left to that handler.
                        val finalEvent = awaitPointerEvent(PointerEventPass.Final)
                        if (!transformActive && finalEvent.changes.any { it.isConsumed }) {
                            break
                        }
                    } while (event.changes.any { it.pressed })
                }
            },
        contentAlignment = Alignment.TopStart
    ) {
        // Fit lays the bitmap out at its unzoomed size, and the layer then scales and translates
        // it without relayout.
        Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription = "预览图片，单击关闭，双指缩放，双击放大或还原",
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // Both axes use the same scale, so zooming keeps the aspect ratio.
                    scaleX = zoom.scale
                    scaleY = zoom.scale
                    translationX = zoom.offset.x
                    translationY = zoom.offset.y
                },
            contentScale = ContentScale.Fit
        )
    }
}
