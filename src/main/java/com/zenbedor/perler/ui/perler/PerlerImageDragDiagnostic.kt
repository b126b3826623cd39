/*
 * Shows an image, from the given source or from one picked with the system content picker, and
 * lets the user drag it around with one finger. Load state, error and drag offset are all keyed on
 * imageSource, so picking a new image clears them and loads again. The gesture handler writes the
 * offset and the graphics layer reads it back to shift the image.
 */
package com.zenbedor.perler.ui.perler

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import com.zenbedor.perler.util.loadBitmap
import java.util.concurrent.CancellationException

@Composable
fun PerlerImageDragDiagnostic(
    source: String?,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    // Keyed on the source parameter, so a new argument replaces any image picked earlier. The
    // picker callback overwrites this value.
    var imageSource by remember(source) { mutableStateOf(source) }
    var bitmap by remember(imageSource) { mutableStateOf<Bitmap?>(null) }
    var error by remember(imageSource) { mutableStateOf<String?>(null) }
    var translation by remember(imageSource) { mutableStateOf(Offset.Zero) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { imageSource = it.toString() }
    }

    BackHandler(onBack = onBack)
    LaunchedEffect(imageSource) {
        // With no source nothing loads, and the content below falls through to the picker button.
        val currentSource = imageSource ?: return@LaunchedEffect
        try {
            bitmap = loadBitmap(context, currentSource)
            // A null bitmap counts as a failure, just like an exception.
            if (bitmap == null) error = "图片加载失败"
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = "图片加载失败"
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .clipToBounds()
            .pointerInput(imageSource, bitmap) {
                if (bitmap == null) return@pointerInput
                awaitEachGesture {
                    // Passing false lets a drag start even when something else already consumed
                    // the down event.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    down.consume()
                    var event = awaitPointerEvent()
                    while (true) {
                        // Only the first finger is followed. The drag ends when that finger lifts
                        // or drops out of the event.
                        val current = event.changes.firstOrNull { it.id == down.id } ?: break
                        if (!current.pressed) break
                        // Adds the movement since the last event: a move from (10,10) to (15,8)
                        // adds (5,-2).
                        translation += current.position - current.previousPosition
                        current.consume()
                        event = awaitPointerEvent()
                    }
                }
            },
        contentAlignment = Alignment.Center
    ) {
        bitmap?.let { source ->
            val image = remember(source) { source.asImageBitmap() }
            Image(
                bitmap = image,
                contentDescription = "拖动测试图片",
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        // The offset is read inside the layer block, so dragging updates the layer
                        // without recomposing the Image.
                        translationX = translation.x
                        translationY = translation.y
                    },
                contentScale = ContentScale.Fit
            )
        } ?: if (imageSource == null) {
            // Opens the picker, limited to image MIME types.
            Button(onClick = { picker.launch("image/*") }) {}
        } else {
            error?.let { Text(it) }
        }
    }
}
