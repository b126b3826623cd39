/*
 * Holds every piece of the bead tool's state in remembered Compose states and wires them together.
 * Setting imageSource, either from the argument or from the picker's private copy, records a
 * history entry and starts recognition, which fills the bitmap, grid, pattern rect and scan
 * result. From those, the screen derives mirrored or plain versions for drawing, renders the
 * recognised image off the main thread and stacks overlays under a shared zoom and pan transform.
 * Toolbar chips, the bucket panel and the dialogs drawn last all write back into the same states,
 * and a session is recorded once, either by the done chip or when the screen leaves composition.
 */
package com.zenbedor.perler.ui.perler

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.zenbedor.perler.data.LocalStore
import com.zenbedor.perler.ui.common.AppOutlinedButton
import com.zenbedor.perler.ui.common.AppTextButton
import com.zenbedor.perler.ui.common.ErrorState
import com.zenbedor.perler.ui.common.Header
import com.zenbedor.perler.util.copyUriToInternal
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The bead tool: shows a pattern image (a note's, a history entry's or one picked from the device),
 * recognises its grid and bead labels, and lets the user view, check and correct the result while
 * beading. It is opaque, so a screen kept composed beneath it never shows through or takes touches.
 */
@Composable
fun PerlerToolScreen(source: String?, title: String, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // With no source argument the screen starts on the picker prompt; a later pick writes the new
    // source here.
    val imageSource = remember { mutableStateOf(source.orEmpty()) }
    val bitmap = remember { mutableStateOf<Bitmap?>(null) }
    val scanning = remember { mutableStateOf(false) }
    val scanProgress = remember { mutableFloatStateOf(0f) }
    val scanMessage = remember { mutableStateOf("") }
    val recognitionError = remember { mutableStateOf("") }
    // Holds the id of the bucket whose beads are highlighted; null means no highlight.
    val selectedBucketID = remember(SelectedBucketIdInitializer)
    val scanResult = remember { mutableStateOf<OCRScanResult?>(null) }
    val detectedGrid = remember { mutableStateOf<GridData?>(null) }
    val detectedPatternRect = remember { mutableStateOf<PatternRect?>(null) }
    // Whole grid steps by which the drawn grid is shifted; the shift chips change them and store
    // them in the result.
    val gridOffsetX = remember(GridOffsetXState)
    val gridOffsetY = remember(GridOffsetYState)
    val showTutorial = remember { mutableStateOf(false) }
    val showGrid = remember(ShowGridInitializer)
    val paperMode = remember(PaperModeInitializer)
    val flipped = remember(FlippedState)
    val fullScreen = remember(FullScreenState)
    val locked = remember(LockedState)
    // Zoom and pan of the pattern view, read by the transform provider and written by the gesture
    // handler and the 100% chip.
    val scale = remember(ScaleStateInitializer)
    val offsetX = remember(OffsetXState)
    val offsetY = remember(OffsetYState)
    val sessionStartMillis = remember(SessionStartMillisInitializer)
    // Set once a session has been recorded, so the done chip and the dispose handler never both
    // record one.
    val sessionRecorded = remember(SessionRecordedInitializer)
    val realSize = remember { mutableStateOf(false) }
    val gridType = remember { mutableStateOf(GridDisplayType.TenByTen) }
    val gridColor = remember { mutableStateOf(GridDisplayColor.Yellow) }
    val lineStyle = remember { mutableStateOf(GridLineStyle.Fallback) }
    val sortMode = remember { mutableStateOf(ColorBucketSortMode.Count) }
    val maskStyle = remember { mutableStateOf(HighlightMaskStyle.White) }
    // Starts at the White style's opacity to match the initial mask style; the mask chip resets it
    // on each style change.
    val maskOpacity = remember { mutableFloatStateOf(HighlightMaskStyle.White.defaultOpacity) }
    // Each of these flags or messages shows one dialog or full-screen view drawn at the end of the
    // layout.
    val showRecognitionResetAlert = remember { mutableStateOf(false) }
    val showRecognizedPrompt = remember { mutableStateOf(false) }
    val showErrorReasons = remember { mutableStateOf(false) }
    val otherErrorReason = remember { mutableStateOf("") }
    val showOtherErrorReason = remember { mutableStateOf(false) }
    val submittingErrorReport = remember { mutableStateOf(false) }
    val reportMessage = remember { mutableStateOf<String?>(null) }
    val showGridAdjustment = remember { mutableStateOf(false) }
    val showGeometryAdjustment = remember { mutableStateOf(false) }
    val showGenerated = remember { mutableStateOf(false) }
    val saveMessage = remember { mutableStateOf<String?>(null) }
    val showConfetti = remember { mutableStateOf(false) }

    // Passes this screen's states to runRecognition; both calls in this file pass false for
    // fromAutoOrHelp.
    fun recognize(fromAutoOrHelp: Boolean) = runRecognition(
        scope, imageSource, bitmap, scanning, scanProgress, scanMessage, recognitionError, selectedBucketID, context,
        scanResult, detectedGrid, detectedPatternRect, gridOffsetX, gridOffsetY, showTutorial, showGrid, fromAutoOrHelp,
    )
    // Keeps a user's change of the result (grid shift, colour correction, rescan) for the next opening.
    fun keepResult(result: OCRScanResult) {
        scanResult.value = result
        // The cache is keyed by the image source string.
        RecognitionCache.get(context).save(imageSource.value, result)
    }
    // Integer division truncates, e.g. 2,999 ms since the start gives 2 seconds.
    fun sessionSeconds() = (System.currentTimeMillis() - sessionStartMillis.longValue) / 1000

    // A cancelled pick gives a null uri and leaves everything as it was.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch {
            // A private copy keeps the image readable after the picker's permission ends, e.g. from history.
            val file = withContext(Dispatchers.IO) { copyUriToInternal(context, uri) }
            // On success the file's URI becomes the new source, which restarts the effect below
            // and so the recognition; on failure the source stays and only the error is shown.
            if (file == null) recognitionError.value = "图片读取失败，请换一张图片" else imageSource.value = Uri.fromFile(file).toString()
        }
    }
    // Keyed on the source, so it runs at first composition when a source was given and again for
    // each picked image.
    LaunchedEffect(imageSource.value) {
        if (imageSource.value.isBlank()) return@LaunchedEffect
        // The history entry is written before recognition starts, marked as not completed.
        LocalStore.recordHistory(context, imageSource.value, title, completed = false)
        recognize(fromAutoOrHelp = false)
    }
    // The prompt offers the recognised view when a scan ends with a result.
    LaunchedEffect(scanning.value) {
        // Runs each time scanning changes; the prompt only appears once scanning has stopped with
        // a result while the original image is still shown.
        if (!scanning.value && scanResult.value != null && paperMode.value == PaperDisplayMode.Original) showRecognizedPrompt.value = true
    }
    // Re-detects the grid line style whenever the image, grid or pattern rect changes; a missing
    // image or grid skips detection, while a null rect is passed on.
    LaunchedEffect(bitmap.value, detectedGrid.value, detectedPatternRect.value) {
        val image = bitmap.value ?: return@LaunchedEffect
        val grid = detectedGrid.value ?: return@LaunchedEffect
        lineStyle.value = withContext(Dispatchers.Default) { GridLineStyleDetector().detect(image, grid, detectedPatternRect.value) }
    }
    // If the screen leaves composition before the done chip recorded the session, an incomplete
    // session is recorded with the time spent so far.
    DisposableEffect(Unit) {
        onDispose {
            if (!sessionRecorded.value) {
                LocalStore.recordPerlerSession(context, imageSource.value, title, sessionSeconds(), completed = false)
            }
        }
    }
    PerlerWindowEffects(fullScreen.value)
    // Enabled only while locked or in full screen, so otherwise back reaches the handler further
    // out; when both are on, the first press unlocks and the next leaves full screen.
    BackHandler(locked.value || fullScreen.value) {
        // Back first leaves lock and full screen, so a stray back press does not close the pattern.
        if (locked.value) locked.value = false else fullScreen.value = false
    }

    // Mirroring is a view of the result: the scan, the cache and the report keep the image's own
    // orientation, and only what is drawn goes through PatternMirror.
    val image = bitmap.value
    val result = scanResult.value
    // The mirror is rebuilt only when the image or result changes; without an image it is built
    // from a width of 0.
    val mirror = remember(image, result) { PatternMirror.forResult(image?.width ?: 0, result) }
    val mirrored = flipped.value
    // Remembered so the bitmap is flipped once per image and mirror state, not on every
    // recomposition.
    val shownBitmap = remember(image, mirrored) { image?.let { if (mirrored) flipBitmap(it) else it } }
    val shownResult = result?.let { if (mirrored) mirror.result(it) else it }
    val shownGrid = detectedGrid.value?.let { if (mirrored) mirror.grid(it) else it }
    val shownLineStyle = if (mirrored) mirror.lineStyle(lineStyle.value) else lineStyle.value
    // Only the horizontal offset is negated when mirrored, e.g. a shift of 3 steps right is drawn
    // 3 steps left; the vertical offset is unchanged.
    val shownOffsetX = if (mirrored) -gridOffsetX.intValue else gridOffsetX.intValue
    // The produced state survives a restart, so the last rendered image stays shown until the new
    // render finishes; without a bitmap it stays null.
    val recognizedImage by produceState<Bitmap?>(null, shownBitmap, shownResult, shownGrid) {
        val base = shownBitmap ?: return@produceState
        // Rendering runs on the Default dispatcher; without a result the buckets passed are null.
        value = withContext(Dispatchers.Default) { PerlerCanvasRenderJob(shownResult?.buckets, shownGrid, base)() }
    }
    val controlsShown = !locked.value && !fullScreen.value

    Box(Modifier.fillMaxSize().background(Color.White).pointerInput(Unit) {}) {
        Column(Modifier.fillMaxSize()) {
            if (controlsShown) {
                // A blank title falls back to a fixed default heading.
                Header(title.ifBlank { "自由拼豆" }, onBack) {
                    if (image != null) {
                        PerlerToolChip("帮助") { showTutorial.value = true }
                        PerlerToolChip("报错", modifier = Modifier.padding(horizontal = 6.dp)) { showErrorReasons.value = true }
                        PerlerToolChip("完成", modifier = Modifier.padding(end = 6.dp)) {
                            // Returns at once if a session was already recorded, so repeated taps
                            // record only one completed session; after that the confetti shows and
                            // backAfterDelay is given onBack.
                            if (sessionRecorded.value) return@PerlerToolChip
                            LocalStore.recordPerlerSession(context, imageSource.value, title, sessionSeconds(), completed = true)
                            sessionRecorded.value = true
                            showConfetti.value = true
                            scope.launch { backAfterDelay(onBack) }
                        }
                    }
                }
            } else {
                // With the header hidden, this keeps the pattern below the status bar.
                Box(Modifier.statusBarsPadding())
            }
            when {
                imageSource.value.isBlank() -> Column(
                    Modifier.fillMaxSize().padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
                ) {
                    Text("选择一张拼豆图纸开始", color = Color(0xFF555555))
                    // The picker is limited to image MIME types.
                    AppOutlinedButton({ picker.launch("image/*") }) { Text("从相册选择图片") }
                    // Shown here when copying the picked image failed, since the source then stays
                    // blank.
                    if (recognitionError.value.isNotBlank()) Text(recognitionError.value, color = Color(0xFFD64545))
                }
                // A source without a bitmap shows the error with a retry when recognition failed,
                // otherwise an empty box while loading.
                shownBitmap == null -> if (recognitionError.value.isNotBlank()) {
                    ErrorState(recognitionError.value) { recognize(fromAutoOrHelp = false) }
                } else {
                    Box(Modifier.fillMaxSize())
                }
                else -> BoxWithConstraints(Modifier.weight(1f).fillMaxWidth().clipToBounds().background(Color(0xFFF2F2F2))) {
                    val viewWidth = constraints.maxWidth.toFloat()
                    val viewHeight = constraints.maxHeight.toFloat()
                    // At 100% one grid cell is drawn at the real size of a bead on the board.
                    val realScale = shownGrid?.takeIf { realSize.value }?.let {
                        // Screen pixels for one real bead divided by the grid cell size in image
                        // pixels; e.g. 40 px per bead over 20 px cells gives a scale of 2. It is
                        // null when 100% is off or no grid exists.
                        PhysicalConstants.mmToPx(context, PhysicalConstants.defaultCellSizeMM) / it.gridSize.toFloat()
                    }
                    // Rebuilt only when the view size, bitmap or real scale change; zoom and pan
                    // are handed over as states and not as keys.
                    val transform = remember(viewWidth, viewHeight, shownBitmap, realScale) {
                        PerlerCanvasTransformProvider(scale, offsetX, offsetY, viewWidth, viewHeight, shownBitmap, realScale)
                    }
                    // rememberUpdatedState lets the gesture object below, remembered without keys,
                    // always call the current lambda.
                    val onTransform = rememberUpdatedState<(Float, Float, Float) -> Unit> { s, x, y ->
                        scale.floatValue = s; offsetX.floatValue = x; offsetY.floatValue = y
                    }
                    val gestures = remember { PerlerCanvasTransformGestures(scale, offsetX, offsetY, onTransform) }
                    // Keyed on the lock state, so the gesture handler restarts whenever locking
                    // changes.
                    Box(Modifier.fillMaxSize().pointerInput(locked.value) {
                        // A locked pattern stays still under the hands.
                        if (!locked.value) awaitEachGesture { with(gestures) { detectTransform() } }
                    }) {
                        val recognizedMode = paperMode.value == PaperDisplayMode.Recognized
                        // In recognised mode the rendered image is drawn once ready; until then,
                        // or in any other mode, the shown bitmap is drawn.
                        PatternImageLayer(recognizedImage?.takeIf { recognizedMode } ?: shownBitmap, transform, modifier = Modifier.fillMaxSize())
                        if (recognizedMode && shownResult != null) {
                            // Beads the scan could not read are marked on the recognised view.
                            RecognizedPatternOverlay(transform(), shownGrid, emptyList(), shownResult.unclassified, Modifier.fillMaxSize())
                        }
                        if (showGrid.value) {
                            InfiniteGridOverlay(transform, shownGrid, gridColor.value.color, gridType.value, shownOffsetX,
                                gridOffsetY.intValue, shownLineStyle, modifier = Modifier.fillMaxSize())
                        }
                        // The highlighted bucket is looked up by id in the shown result; no
                        // selection or an id it lacks passes null.
                        HighlightingOverlay(transform, shownGrid, shownResult?.buckets?.firstOrNull { it.id == selectedBucketID.value },
                            maskStyle.value, maskOpacity.floatValue, Modifier.fillMaxSize())
                    }
                    PerlerMinimap(shownBitmap, transform, modifier = Modifier.align(Alignment.TopEnd).padding(8.dp))
                    if (recognitionError.value.isNotBlank()) {
                        Text(recognitionError.value, Modifier.align(Alignment.TopStart).padding(8.dp).background(Color(0xCCFFFFFF)).padding(6.dp), color = Color(0xFFD64545))
                    }
                    // Drawn over the pattern while a scan runs, with the progress and its
                    // percentage.
                    if (scanning.value) {
                        Column(Modifier.align(Alignment.Center).background(Color(0xE6FFFFFF)).padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(scanMessage.value)
                            LinearProgressIndicator(progress = { scanProgress.floatValue }, Modifier.padding(top = 8.dp))
                            // The fraction is truncated to a whole percent, e.g. 0.456 shows as
                            // 45%.
                            Text("${(scanProgress.floatValue * 100).toInt()}%", color = Color.Gray)
                        }
                    }
                }
            }
            // The tool rows and bucket panel are drawn only with controls shown and an image
            // loaded.
            if (controlsShown && shownBitmap != null) {
                Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // One chip per paper mode; the chip of the current mode is drawn as selected.
                    PaperDisplayMode.entries.forEach { mode -> PerlerToolChip(mode.title, paperMode.value == mode) { paperMode.value = mode } }
                    PerlerToolChip("网格", showGrid.value) { showGrid.value = !showGrid.value }
                    PerlerToolChip(gridType.value.title) { gridType.value = gridType.value.next }
                    PerlerToolChip("线色${gridColor.value.title}") { gridColor.value = gridColor.value.next }
                    // Each label is paired with its grid step as (dx, dy).
                    listOf("左移" to (-1 to 0), "右移" to (1 to 0), "上移" to (0 to -1), "下移" to (0 to 1)).forEach { (label, step) ->
                        PerlerToolChip("网格$label") {
                            // On screen a mirrored grid moves the other way, so the step is mirrored back.
                            gridOffsetX.intValue += if (mirrored) -step.first else step.first
                            gridOffsetY.intValue += step.second
                            // Without a result the shift stays in the screen's state only; with
                            // one it is stored in the result and the cache.
                            result?.let { keepResult(it.copy(gridOffsetStepsX = gridOffsetX.intValue, gridOffsetStepsY = gridOffsetY.intValue)) }
                        }
                    }
                    PerlerToolChip("100%", realSize.value) {
                        // Turns on only when a grid exists; a tap while on turns it off.
                        realSize.value = !realSize.value && shownGrid != null
                        // Zoom and pan are reset on every tap, so the view starts from the new
                        // base scale.
                        scale.floatValue = 1f; offsetX.floatValue = 0f; offsetY.floatValue = 0f
                    }
                    PerlerToolChip("镜像", mirrored) { flipped.value = !mirrored }
                    // Ignored while a scan runs, so no second scan starts on top of it.
                    PerlerToolChip("重新识别") { if (!scanning.value) showRecognitionResetAlert.value = true }
                    if (result != null) PerlerToolChip("生成图纸") { showGenerated.value = true }
                    PerlerToolChip("全屏") { fullScreen.value = true }
                    PerlerToolChip("锁定") { locked.value = true }
                }
                // The panel gets the shown result, so it matches what is drawn when mirrored.
                shownResult?.let { PerlerBucketPanel(it, sortMode, selectedBucketID, maskStyle, maskOpacity) }
            }
        }
        // With controls hidden this chip is the only way out on screen, following the same order
        // as the back handler.
        if (!controlsShown) {
            PerlerToolChip(if (locked.value) "解锁" else "退出全屏", modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp)) {
                if (locked.value) locked.value = false else fullScreen.value = false
            }
        }

        // Confirming hands the whole screen state to RunFullRecognitionAction; the dialog text
        // tells the user the result and grid offsets are replaced.
        if (showRecognitionResetAlert.value) {
            val cancel = ClearRecognitionResetAlertAction(showRecognitionResetAlert)
            AlertDialog(
                onDismissRequest = cancel,
                title = { Text("重新识别") },
                text = { Text("将重新识别整张图纸，当前的识别结果和网格偏移会被替换。") },
                confirmButton = {
                    AppTextButton(RunFullRecognitionAction(showRecognitionResetAlert, gridOffsetX, gridOffsetY, paperMode, scope, imageSource,
                        bitmap, scanning, scanProgress, scanMessage, recognitionError, selectedBucketID, context, scanResult, detectedGrid,
                        detectedPatternRect, showTutorial, showGrid)) { Text("确定") }
                },
                dismissButton = { AppTextButton(cancel) { Text("取消") } },
            )
        }
        // Needs a result, since the text gives its bucket count.
        if (showRecognizedPrompt.value && result != null) {
            val later = ClearRecognizedPromptAction(showRecognizedPrompt)
            AlertDialog(
                onDismissRequest = later,
                title = { Text("识别完成") },
                text = { Text("识别出 ${result.buckets.size} 种颜色，切换到识别图查看吗？") },
                confirmButton = { AppTextButton(SetRecognizedModeAction(paperMode, showRecognizedPrompt)) { Text("查看识别图") } },
                dismissButton = { AppTextButton(later) { Text("稍后") } },
            )
        }
        if (showTutorial.value) {
            AlertDialog(
                onDismissRequest = { showTutorial.value = false },
                title = { Text("使用帮助") },
                text = { Text("双指缩放、单指拖动查看图纸；点击下方色号高亮该颜色的格子；网格不准时点击报错手动调整。") },
                confirmButton = { AppTextButton({ showTutorial.value = false }) { Text("知道了") } },
            )
        }
        // One row per report reason; each row's click handler is built with every state it may
        // change, including the adjustment screens and the report message.
        if (showErrorReasons.value) {
            AlertDialog(
                onDismissRequest = ClearErrorReasonsAction(showErrorReasons),
                title = { Text("哪里识别得不对？") },
                text = {
                    Column {
                        PerlerErrorReportReason.entries.forEach { reason ->
                            Row(Modifier.fillMaxWidth().clickable(onClick = ErrorReasonSelected(reason, showErrorReasons, otherErrorReason,
                                showOtherErrorReason, scope, submittingErrorReport, imageSource, bitmap, scanResult, reportMessage,
                                showGridAdjustment, showGeometryAdjustment)).padding(vertical = 12.dp)) { ReasonTitleContent(reason) }
                        }
                    }
                },
                confirmButton = { AppTextButton(ClearErrorReasonsAction(showErrorReasons)) { Text("取消") } },
            )
        }
        // The typed reason lives in otherErrorReason and is passed to the submit action.
        if (showOtherErrorReason.value) {
            val hide = HideOtherReasonDialog(showOtherErrorReason)
            AlertDialog(
                onDismissRequest = hide,
                title = { Text(PerlerErrorReportReason.Other.title) },
                text = { OutlinedTextField(otherErrorReason.value, OtherReasonChanged(otherErrorReason), placeholder = { Text("请描述识别的问题") }) },
                confirmButton = {
                    AppTextButton(OtherReasonSubmit(showOtherErrorReason, otherErrorReason, scope, submittingErrorReport, imageSource,
                        bitmap, scanResult, reportMessage)) { Text("提交") }
                },
                dismissButton = { AppTextButton(hide) { Text("取消") } },
            )
        }
        // Shown while a report message is set; dismissing clears it.
        reportMessage.value?.let { message ->
            AlertDialog(
                onDismissRequest = { reportMessage.value = null },
                text = { Text(message) },
                confirmButton = { AppTextButton({ reportMessage.value = null }) { Text("知道了") } },
            )
        }
        // Drawn over the whole screen; its BackHandler is composed later than the screen's own, so
        // back closes this view first.
        if (showGenerated.value && result != null) {
            GeneratedPatternView(result.buckets, flipped, saveMessage) { showGenerated.value = false }
            BackHandler { showGenerated.value = false }
        }
        // Starts a rescan with the adjusted grid and rect: the progress overlay appears at once at
        // 20%, and the highlight is cleared since the buckets will change.
        if (showGeometryAdjustment.value && image != null) {
            GridGeometryAdjustmentScreen(
                bitmap = image,
                initialGrid = detectedGrid.value,
                initialPatternRect = detectedPatternRect.value,
                onCancel = { showGeometryAdjustment.value = false },
                onConfirm = { grid, rect ->
                    showGeometryAdjustment.value = false
                    scanning.value = true
                    recognitionError.value = ""
                    selectedBucketID.value = null
                    scanProgress.floatValue = 0.2f
                    scanMessage.value = "正在按调整后的网格识别…"
                    // Main, as in runRecognition: the results are written on the UI thread.
                    scope.launch(Dispatchers.Main) {
                        try {
                            // The scan runs on the Default dispatcher and returns to Main before
                            // any state is written.
                            val rescanned = withContext(Dispatchers.Default) { scanGridWithGrid(image, grid, rect, scanProgress) }
                            // The grid, rect and offsets all come from the rescanned result, so
                            // the view and the stored result agree.
                            detectedGrid.value = rescanned.grid
                            detectedPatternRect.value = rescanned.patternRect
                            gridOffsetX.intValue = rescanned.gridOffsetStepsX
                            gridOffsetY.intValue = rescanned.gridOffsetStepsY
                            keepResult(rescanned)
                            scanProgress.floatValue = 1f
                            scanMessage.value = "识别完成"
                        } catch (e: CancellationException) {
                            // Cancellation is rethrown so it ends the coroutine instead of being
                            // shown as a recognition error.
                            throw e
                        } catch (e: Exception) {
                            recognitionError.value = e.message ?: "识别失败"
                        } finally {
                            // Clearing scanning in finally hides the overlay on every outcome and
                            // re-runs the prompt effect above.
                            scanning.value = false
                        }
                    }
                },
            )
            BackHandler { showGeometryAdjustment.value = false }
        }
        // Needs both the image and a result; confirming keeps the result with the edited buckets
        // and unclassified cells.
        if (showGridAdjustment.value && image != null && result != null) {
            GridAdjustmentScreen(
                bitmap = image,
                grid = result.grid,
                buckets = result.buckets,
                unclassified = result.unclassified,
                onCancel = { showGridAdjustment.value = false },
                onConfirm = { buckets, unclassified ->
                    showGridAdjustment.value = false
                    keepResult(result.copy(buckets = buckets, unclassified = unclassified))
                },
            )
            BackHandler { showGridAdjustment.value = false }
        }
        // Drawn last, so the confetti sits above every other layer.
        if (showConfetti.value) ConfettiLayer()
    }
}
