/*
 * Shows the generated pattern as a preview that can be pinched and panned, and saves it to the
 * gallery. The preview is rendered off the main thread through produceState and rendered again
 * whenever the bucket list or the mirror flag changes; a spinner fills the box until a bitmap
 * exists. Zoom and pan live in three float states that the gesture handler writes and the image's
 * graphics layer reads. A save runs in the composition's coroutine scope behind a saving flag, and
 * its outcome goes into saveMessage, which keeps a dialog open until it is cleared.
 */
package com.zenbedor.perler.ui.perler

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.zenbedor.perler.ui.common.AppTextButton
import com.zenbedor.perler.ui.common.Header
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The clean pattern generated from the recognised buckets: a preview to pinch and pan, and a save
 * into the photo gallery. [mirrored] is the screen's mirror switch, so both follow what the user sees.
 */
@Composable
internal fun GeneratedPatternView(
    buckets: List<OCRColorBucket>,
    mirrored: MutableState<Boolean>,
    saveMessage: MutableState<String?>,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Guards the save chip: it is set before the coroutine starts, so a second tap during a save
    // returns at once, and meanwhile the label reads 正在保存….
    val saving = remember { mutableStateOf(false) }
    // Zoom starts at 1 and pan at 0, so the preview first shows fitted and centred.
    val zoom = remember { mutableFloatStateOf(1f) }
    val panX = remember { mutableFloatStateOf(0f) }
    val panY = remember { mutableFloatStateOf(0f) }
    // Keyed on buckets and mirrored.value, so flipping the mirror or getting new buckets restarts
    // the render; the state starts as null, which is what shows the spinner.
    val preview by produceState<AdjustedPatternRenderer.RenderedPattern?>(null, buckets, mirrored.value) {
        value = withContext(Dispatchers.Default) { GeneratedPatternPreviewRender(buckets, mirrored)(this) }
    }
    Column(Modifier.fillMaxSize().background(Color.White)) {
        Header("生成图纸", onClose)
        // clipToBounds keeps a zoomed or panned image from drawing over the header and the save
        // row; the handler is keyed on Unit, so it is installed once and keeps writing to the same
        // state objects.
        Box(
            Modifier.weight(1f).fillMaxWidth().clipToBounds().background(Color(0xFFF2F2F2))
                .pointerInput(Unit) { awaitEachGesture { zoomAndPanPointerInput(zoom, panX, panY, zoom, panX, panY) } },
            contentAlignment = Alignment.Center,
        ) {
            val image = preview?.bitmap
            if (image == null) CircularProgressIndicator() else Image(
                image.asImageBitmap(), "生成的图纸", Modifier.fillMaxSize().graphicsLayer {
                    // Scale and translation are read inside the graphicsLayer block, so a gesture
                    // changes only the layer's transform, not the image's layout.
                    scaleX = zoom.floatValue; scaleY = zoom.floatValue
                    translationX = panX.floatValue; translationY = panY.floatValue
                }, contentScale = ContentScale.Fit,
            )
        }
        Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            PerlerToolChip(if (saving.value) "正在保存…" else "保存到相册") {
                if (saving.value) return@PerlerToolChip
                saving.value = true
                scope.launch {
                    // The Boolean from saveBitmapToGallery picks the success message or the retry
                    // message.
                    GeneratedPatternSave(
                        onSaved = { saveMessage.value = if (saveBitmapToGallery(context, it)) "已保存到相册" else "保存失败，请重试" },
                        context = context, buckets = buckets, mirrored = mirrored, saving = saving,
                    )(this)
                }
            }
        }
    }
    // The dialog shows for as long as saveMessage is non-null; dismissing it and 知道了 run the same
    // clear action, which is remembered per saveMessage holder.
    saveMessage.value?.let { message ->
        val clear = remember(saveMessage) { ClearSaveMessage(saveMessage) }
        AlertDialog(onDismissRequest = clear, confirmButton = { AppTextButton(clear) { Text("知道了") } }, text = { Text(message) })
    }
}
