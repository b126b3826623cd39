/*
 * Two-step Compose screen over a bitmap. In step 0 the user fits a 5 x 5 cell selection to the
 * picture: its size gives the cell width and its top-left corner gives the grid anchor. In step 1
 * the user marks the pattern rectangle, which is first snapped to that grid. All geometry is held
 * in image pixels in remembered state and mapped to screen pixels through fitScale times
 * imageScale plus a pan offset, so drawing and hit-testing share one mapping. Drags, arrow buttons
 * and the slider all change the same state, and clamping helpers keep the selection inside the
 * image; the top bar's right button advances or confirms.
 */
package com.zenbedor.perler.ui.perler

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenbedor.perler.R
import com.zenbedor.perler.ui.common.AppTextButton
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

@Composable
fun GridGeometryAdjustmentScreen(
    bitmap: Bitmap,
    initialGrid: GridData?,
    initialPatternRect: PatternRect?,
    onCancel: () -> Unit,
    onConfirm: (GridData, PatternRect) -> Unit,
) {
    // Defaults scale with the image's shorter side. For an 800 x 600 bitmap the side is 600, so
    // the default cell is 15 px and the maximum is 120 px. A given grid size is coerced into
    // 2..maximum.
    val imageMinSide = minOf(bitmap.width, bitmap.height)
    val defaultGridSize = maxOf(8f, imageMinSide / 40f)
    val maximumGridSize = maxOf(2f, imageMinSide / 5f)
    val initialGridSize = (initialGrid?.gridSize?.toFloat() ?: defaultGridSize).coerceIn(2f, maximumGridSize)

    // The 5 x 5 selection starts centred on the initial pattern rect, aligned to the known grid lines.
    val selectionSize = 5f * initialGridSize
    // Without an initial rect the whole image is treated as the pattern, so the selection starts
    // centred on the image.
    val initialLeft = initialPatternRect?.left?.toFloat() ?: 0f
    val initialTop = initialPatternRect?.top?.toFloat() ?: 0f
    val initialRight = initialPatternRect?.right?.toFloat() ?: bitmap.width.toFloat()
    val initialBottom = initialPatternRect?.bottom?.toFloat() ?: bitmap.height.toFloat()
    // The centre of the pattern rect minus half the selection gives the wanted start.
    // alignedSelectionStart then moves it onto a grid line through the known anchor, if there is
    // one, and keeps it inside the image.
    val initialAnchorX = alignedSelectionStart(
        (initialLeft + initialRight) / 2f - selectionSize / 2f,
        initialGrid?.confirmedX?.toFloat(),
        initialGridSize,
        bitmap.width,
    )
    val initialAnchorY = alignedSelectionStart(
        (initialTop + initialBottom) / 2f - selectionSize / 2f,
        initialGrid?.confirmedY?.toFloat(),
        initialGridSize,
        bitmap.height,
    )

    // 0 is grid adjustment and 1 is pattern-area adjustment; the title, the button labels, the
    // overlay drawing and the drag handling all branch on it.
    var step by remember { mutableIntStateOf(0) }
    var gridSize by remember { mutableFloatStateOf(initialGridSize) }

    var anchorX by remember { mutableFloatStateOf(initialAnchorX) }
    var anchorY by remember { mutableFloatStateOf(initialAnchorY) }

    // Pattern rect edges in image pixels. They are snapped to the grid only when leaving step 0,
    // and they are what onConfirm receives.
    var left by remember { mutableFloatStateOf(initialPatternRect?.left?.toFloat() ?: 0f) }
    var top by remember { mutableFloatStateOf(initialPatternRect?.top?.toFloat() ?: 0f) }
    var right by remember { mutableFloatStateOf(initialPatternRect?.right?.toFloat() ?: bitmap.width.toFloat()) }
    var bottom by remember { mutableFloatStateOf(initialPatternRect?.bottom?.toFloat() ?: bitmap.height.toFloat()) }

    // Keyed on step, so zoom, pan and the init flag reset whenever the step changes. The
    // LaunchedEffect below then sets up the view again for the new step.
    var imageScale by remember(step) { mutableFloatStateOf(1f) }
    var gridDefaultImageScale by remember { mutableFloatStateOf(1f) }
    var imageOffsetX by remember(step) { mutableFloatStateOf(0f) }
    var imageOffsetY by remember(step) { mutableFloatStateOf(0f) }
    var previewInitialized by remember(step) { mutableStateOf(false) }

    // Chosen once in onDragStart and read only by the step 0 branch of onDrag; step 1 picks its
    // action on every drag event instead.
    var dragMode by remember { mutableStateOf(GeometryDragMode.PanImage) }
    var showGridAdjustmentExample by remember { mutableStateOf(false) }

    // Converted once per bitmap so recompositions reuse the same ImageBitmap.
    val imageBitmap = remember(bitmap) { bitmap.asImageBitmap() }

    // Keeps the 5 x 5 selection inside the image.
    fun clampGrid() {
        // max(0f, ...) matters when the selection is larger than the image: the upper bound drops
        // to 0 and the anchor is pinned at the top-left corner.
        val dimension = gridSize * 5f
        anchorX = anchorX.coerceIn(0f, max(0f, bitmap.width - dimension))
        anchorY = anchorY.coerceIn(0f, max(0f, bitmap.height - dimension))
    }

    Box(Modifier.fillMaxSize().background(Color.White)) {
        Column(Modifier.fillMaxSize().background(Color.White)) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .height(56.dp)
                    .padding(horizontal = 18.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AppTextButton(onCancel, Modifier.width(64.dp)) { Text("取消") }
                Spacer(Modifier.weight(1f))
                Text(if (step == 0) "网格大小调整" else "图纸区域调整", fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.weight(1f))
                AppTextButton(
                    onClick = {
                        if (step == 0) {
                            // Leaving step 0 snaps the current rect to the grid just set, so step
                            // 1 starts from grid-aligned edges.
                            val grid = GridData(gridSize.toDouble(), anchorX.toDouble(), anchorY.toDouble())
                            snapRect(PatternRect(left.toDouble(), top.toDouble(), right.toDouble(), bottom.toDouble()), grid, bitmap)
                                .also {
                                    left = it.left.toFloat(); top = it.top.toFloat(); right = it.right.toFloat(); bottom = it.bottom.toFloat()
                                }
                            step = 1
                        } else onConfirm(
                            GridData(gridSize.toDouble(), anchorX.toDouble(), anchorY.toDouble()),
                            PatternRect(left.toDouble(), top.toDouble(), right.toDouble(), bottom.toDouble()),
                        )
                    },
                    modifier = Modifier.width(72.dp),
                ) { Text(if (step == 0) "下一步" else "确认", fontWeight = FontWeight.SemiBold) }
            }

            BoxWithConstraints(Modifier.weight(1f).fillMaxWidth().background(Color.Black), contentAlignment = Alignment.Center) {
                val density = LocalDensity.current
                val containerWidth = with(density) { maxWidth.toPx() }
                val containerHeight = with(density) { maxHeight.toPx() }
                // Letterbox fit: the image is fully visible at imageScale 1. For a 1080 x 1800 px
                // container and an 800 x 600 bitmap this gives min(1.35, 3) = 1.35.
                val fitScale = minOf(containerWidth / bitmap.width, containerHeight / bitmap.height)
                // Runs once per step because previewInitialized gates it. In step 1 it only sets
                // the flag, so the image stays fitted and centred. In step 0 it zooms until the
                // selection spans half the shorter container side. Example: a 75 px selection
                // times 1.35 gives 101.25 px, and 540 / 101.25 gives a scale of about 5.33. The
                // offsets then move the selection centre to the container centre.
                LaunchedEffect(step, containerWidth, containerHeight) {
                    if (previewInitialized) return@LaunchedEffect
                    if (step == 0) {
                        // Zoom in on the 5 x 5 selection and centre it in the preview.
                        val selectionExtent = gridSize * 5f
                        gridDefaultImageScale = max(1f, min(containerWidth, containerHeight) / 2f / (selectionExtent * fitScale))
                        imageScale = gridDefaultImageScale
                        val centeredScale = fitScale * imageScale
                        imageOffsetX = (bitmap.width / 2f - (anchorX + selectionExtent / 2f)) * centeredScale
                        imageOffsetY = (bitmap.height / 2f - (anchorY + selectionExtent / 2f)) * centeredScale
                    }
                    previewInitialized = true
                }
                val scale = fitScale * imageScale
                val drawnWidth = bitmap.width * scale
                val drawnHeight = bitmap.height * scale
                // The scaled image is centred in the container, then shifted by the pan offset.
                // Every screen-to-image conversion below inverts this same formula.
                val drawnLeft = (containerWidth - drawnWidth) / 2f + imageOffsetX
                val drawnTop = (containerHeight - drawnHeight) / 2f + imageOffsetY

                Canvas(Modifier.fillMaxSize()) {
                    // Offset is floored and size ceiled to whole pixels, so the drawn bitmap
                    // covers at least the fractional area.
                    drawImage(imageBitmap, dstOffset = IntOffset(floor(drawnLeft).toInt(), floor(drawnTop).toInt()), dstSize = IntSize(ceil(drawnWidth).toInt(), ceil(drawnHeight).toInt()))
                }
                Box(
                    Modifier.fillMaxSize().pointerInput(step, containerWidth, containerHeight, fitScale) {
                        detectDragGestures(
                            onDragStart = { point ->
                                val currentScale = fitScale * imageScale
                                val imageX = (point.x - (containerWidth - bitmap.width * currentScale) / 2f - imageOffsetX) / currentScale
                                val imageY = (point.y - (containerHeight - bitmap.height * currentScale) / 2f - imageOffsetY) / currentScale
                                val handleTolerance = 24f / currentScale
                                val selectionExtent = gridSize * 5f
                                dragMode = when {
                                    // The corner handle is tested before the body, so a press near
                                    // the corner resizes rather than pans. A press inside the
                                    // selection pans the image, and a press on the white mask
                                    // moves the selection.
                                    step != 0 -> GeometryDragMode.PanImage
                                    // The dot at the bottom-right corner resizes the grid.
                                    abs(imageX - (anchorX + selectionExtent)) <= handleTolerance &&
                                        abs(imageY - (anchorY + selectionExtent)) <= handleTolerance -> GeometryDragMode.ResizeGrid
                                    imageX in anchorX..anchorX + selectionExtent &&
                                        imageY in anchorY..anchorY + selectionExtent -> GeometryDragMode.PanImage
                                    else -> GeometryDragMode.MoveGrid
                                }
                            },
                            onDrag = { change, dragAmount ->
                                change.consume()
                                val currentScale = fitScale * imageScale
                                val dx = dragAmount.x / currentScale
                                val dy = dragAmount.y / currentScale

                                if (step == 1) {
                                    // Step 1 re-hit-tests at the pointer's current position on
                                    // every event rather than fixing a mode at drag start.
                                    val imageX = (change.position.x - (containerWidth - bitmap.width * currentScale) / 2f - imageOffsetX) / currentScale
                                    val imageY = (change.position.y - (containerHeight - bitmap.height * currentScale) / 2f - imageOffsetY) / currentScale
                                    val edgeTolerance = 24f / currentScale
                                    when {
                                        // Branch order sets priority: left, right, top, bottom,
                                        // body, then pan. Each edge check compares only one
                                        // coordinate, so a point within tolerance of that line
                                        // anywhere along the screen grabs the edge. Edge clamps
                                        // keep the rect at least one cell wide and tall and inside
                                        // the image.
                                        abs(imageX - left) <= edgeTolerance -> left = (left + dx).coerceIn(0f, right - gridSize)
                                        abs(imageX - right) <= edgeTolerance -> right = (right + dx).coerceIn(left + gridSize, bitmap.width.toFloat())
                                        abs(imageY - top) <= edgeTolerance -> top = (top + dy).coerceIn(0f, bottom - gridSize)
                                        abs(imageY - bottom) <= edgeTolerance -> bottom = (bottom + dy).coerceIn(top + gridSize, bitmap.height.toFloat())
                                        // Moving the whole rect keeps its width and height. Only
                                        // left and top are clamped, and right and bottom are
                                        // derived from them, so the size never changes while
                                        // dragging.
                                        imageX in left..right && imageY in top..bottom -> {
                                            val width = right - left; val height = bottom - top
                                            left = (left + dx).coerceIn(0f, max(0f, bitmap.width - width))
                                            top = (top + dy).coerceIn(0f, max(0f, bitmap.height - height))
                                            right = left + width; bottom = top + height
                                        }
                                        else -> {
                                            // Panning uses raw screen pixels because the offsets
                                            // live in screen space.
                                            imageOffsetX += dragAmount.x
                                            imageOffsetY += dragAmount.y
                                        }
                                    }
                                } else {
                                    when (dragMode) {
                                        GeometryDragMode.MoveGrid -> {
                                            // dx and dy are already in image pixels, so the
                                            // selection follows the finger at any zoom.
                                            anchorX += dx
                                            anchorY += dy
                                            clampGrid()
                                        }
                                        // (dx + dy) / 10 means a diagonal drag of 5 image px on
                                        // each axis grows the cell by 1 px. The selection then
                                        // grows by 5 px, matching the corner's move. The upper
                                        // bound keeps the selection inside the image from the
                                        // current anchor.
                                        GeometryDragMode.ResizeGrid -> {
                                            // Moving the corner changes the 5 x 5 selection, i.e. five cells.
                                            gridSize = (gridSize + (dx + dy) / 10f).coerceIn(
                                                2f,
                                                max(2f, min(bitmap.width - anchorX, bitmap.height - anchorY) / 5f),
                                            )
                                            // Clamping again covers the case where the 2 px lower
                                            // bound still overflows a tiny image.
                                            clampGrid()
                                        }
                                        else -> {
                                            imageOffsetX += dragAmount.x
                                            imageOffsetY += dragAmount.y
                                        }
                                    }
                                }
                            },
                        )
                    },
                )

                Canvas(Modifier.fillMaxSize()) {
                    if (step == 0) {
                        // Selection geometry is converted from image to screen pixels with the
                        // same scale and drawn origin as the bitmap.
                        val cell = gridSize * scale
                        val groupX = drawnLeft + anchorX * scale; val groupY = drawnTop + anchorY * scale
                        val groupSize = 5 * cell
                        val mask = Color.White.copy(alpha = 0.46f)
                        // Four rectangles (above, below, left and right) cover everything except
                        // the selection, leaving it unmasked.
                        drawRect(mask, Offset.Zero, Size(size.width, groupY))
                        drawRect(mask, Offset(0f, groupY + groupSize), Size(size.width, size.height - groupY - groupSize))
                        drawRect(mask, Offset(0f, groupY), Size(groupX, groupSize))
                        drawRect(mask, Offset(groupX + groupSize, groupY), Size(size.width - groupX - groupSize, groupSize))
                        // Six lines per axis bound five cells; index 0 and index 5 are the outer
                        // border.
                        repeat(6) { index ->
                            val position = index * cell
                            drawLine(
                                color = Color.Red,
                                start = Offset(groupX + position, groupY),
                                end = Offset(groupX + position, groupY + groupSize),
                                strokeWidth = 2f,
                            )
                            drawLine(
                                color = Color.Red,
                                start = Offset(groupX, groupY + position),
                                end = Offset(groupX + groupSize, groupY + position),
                                strokeWidth = 2f,
                            )
                        }
                        // The dot sits at the point onDragStart tests for ResizeGrid. Its 8 dp
                        // radius is separate from the 24 px hit tolerance.
                        val handleRadius = 8.dp.toPx()
                        drawCircle(Color.Red, handleRadius, Offset(groupX + groupSize, groupY + groupSize))
                    } else {
                        // Same four-rectangle masking as step 0, here darkening outside the
                        // pattern rect, followed by a 4 px red outline.
                        val selectedLeft = drawnLeft + left * scale
                        val selectedTop = drawnTop + top * scale
                        val selectedRight = drawnLeft + right * scale
                        val selectedBottom = drawnTop + bottom * scale
                        val mask = Color.Black.copy(alpha = 0.46f)
                        drawRect(mask, Offset.Zero, Size(size.width, selectedTop))
                        drawRect(mask, Offset(0f, selectedBottom), Size(size.width, size.height - selectedBottom))
                        drawRect(mask, Offset(0f, selectedTop), Size(selectedLeft, selectedBottom - selectedTop))
                        drawRect(mask, Offset(selectedRight, selectedTop), Size(size.width - selectedRight, selectedBottom - selectedTop))
                        drawRect(Color.Red, Offset(selectedLeft, selectedTop), Size(selectedRight - selectedLeft, selectedBottom - selectedTop), style = Stroke(4f))
                    }
                }
            }

            // Step 0 controls nudge the selection by exactly one image pixel per tap and re-clamp
            // after each change.
            if (step == 0) {
                Column(
                    Modifier.fillMaxWidth().background(Color(0xFFF2F2F2)).padding(horizontal = 18.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Text(
                        "选择图纸中任意连续 5 x 5 个完整格子，让高亮区域的四边与格线对齐。拖动白色遮罩移动格子位置，拖动格子内的图片移动图片，拖动右下角圆点调整格子大小。如果不需调整点击下一步。",
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    AppTextButton(onClick = { showGridAdjustmentExample = true }) { Text("查看示例") }
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("移动格子", Modifier.width(68.dp), fontWeight = FontWeight.SemiBold)
                        GeometryButton(Icons.Default.KeyboardArrowLeft, "左移") {
                            anchorX -= 1f
                            clampGrid()
                        }
                        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            GeometryButton(Icons.Default.KeyboardArrowUp, "上移") {
                                anchorY -= 1f
                                clampGrid()
                            }
                            GeometryButton(Icons.Default.KeyboardArrowDown, "下移") {
                                anchorY += 1f
                                clampGrid()
                            }
                        }
                        GeometryButton(Icons.Default.KeyboardArrowRight, "右移") {
                            anchorX += 1f
                            clampGrid()
                        }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("格子大小", Modifier.width(68.dp), fontWeight = FontWeight.SemiBold)
                        GeometryButton(Icons.Default.Remove, "缩小格子") {
                            // The cell never shrinks below 2 px, matching the drag lower bound.
                            gridSize = max(2f, gridSize - 1f)
                            clampGrid()
                        }
                        GeometryButton(Icons.Default.Add, "放大格子") {
                            // Growth is capped by the room left from the anchor to the right and
                            // bottom borders, divided by five cells.
                            gridSize = min(gridSize + 1f, min(bitmap.width - anchorX, bitmap.height - anchorY) / 5f)
                            clampGrid()
                        }
                        // One decimal place, since drags change the cell size in fractional steps.
                        Text("单格宽度 ${"%.1f".format(gridSize)} px", color = Color.Gray, fontSize = 13.sp)
                    }
                    Text(
                        "5x5框左上角会作为网格锚点",
                        Modifier.align(Alignment.CenterHorizontally),
                        color = Color.Gray,
                        fontSize = 12.sp,
                    )
                }
            } else {
                Column(
                    Modifier.fillMaxWidth().background(Color(0xFFF2F2F2)).padding(horizontal = 18.dp, vertical = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text("请确认真正的图纸区域，拖动红框或边缘可以调整大小", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Going back re-runs the step 0 preview set-up because the step-keyed
                        // state resets. The rect edits already made are kept.
                        AppTextButton(onClick = { step = 0 }, modifier = Modifier.background(Color.White, RoundedCornerShape(8.dp))) { Text("上一步") }
                        Spacer(Modifier.weight(1f))
                        // Rounded size of the current rect in image pixels.
                        Text("${(right - left).roundToInt()} x ${(bottom - top).roundToInt()} px", color = Color.Gray, fontSize = 13.sp)
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.Remove, "缩小图片", tint = Color.Gray)
                        // Only step 1 has a zoom control; it sets imageScale between half and four
                        // times the fitted size, around the current pan.
                        Slider(value = imageScale, onValueChange = { imageScale = it }, modifier = Modifier.weight(1f), valueRange = 0.5f..4f)
                        Icon(Icons.Default.Add, "放大图片", tint = Color.Gray)
                    }
                }
            }
        }

        // Full-screen scrim over the whole screen; a tap anywhere on it hides the example image.
        if (showGridAdjustmentExample) {
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.42f))
                    .clickable { showGridAdjustmentExample = false },
                contentAlignment = Alignment.Center,
            ) {
                Image(
                    painter = painterResource(R.drawable.grid_adjustment_example),
                    contentDescription = "网格调整示例",
                    modifier = Modifier
                        .fillMaxWidth(0.86f)
                        .clip(RoundedCornerShape(12.dp)),
                    contentScale = ContentScale.Fit,
                )
            }
        }
    }
}

@Composable
private fun GeometryButton(icon: ImageVector, description: String, onClick: () -> Unit) {
    // Fixed-size 50 x 38 dp white tile; the description doubles as the icon's content description.
    Box(
        Modifier.size(50.dp, 38.dp).background(Color.White, RoundedCornerShape(8.dp)).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, description) }
}

/**
 * Moves the value to the nearest grid line through the anchor. With anchor 10 and cell 20, 47
 * gives (37 / 20) = 1.85, which rounds to 2, giving 50. Math.rint rounds exact halves to the even
 * index.
 */
private fun snap(value: Float, anchor: Float, gridSize: Float): Float = anchor + Math.rint(((value - anchor) / gridSize).toDouble()).toFloat() * gridSize

// Start of a 5 x 5 selection near [desired], on the grid lines through [anchor] when one is known.
private fun alignedSelectionStart(
    desired: Float,
    anchor: Float?,
    gridSize: Float,
    imageExtent: Int,
): Float {
    val dimension = gridSize * 5f
    val maximum = max(0f, imageExtent - dimension)
    // Without an anchor the start is only kept inside the image.
    if (anchor == null) return desired.coerceIn(0f, maximum)

    // first and last are the lowest and highest grid-line indices whose start keeps the whole
    // selection inside the image. With anchor 10, cell 20 and a 300 px extent, the maximum is 200,
    // so first = ceil(-0.5) = 0 and last = floor(9.5) = 9.
    val first = Math.ceil(((0f - anchor) / gridSize).toDouble()).toInt()
    val last = Math.floor(((maximum - anchor) / gridSize).toDouble()).toInt()
    // No grid line fits when the cell is too large for the image, so the start falls back to plain
    // clamping.
    if (first > last) return desired.coerceIn(0f, maximum)

    // In the same example a desired start of 103 gives rint(4.65) = 5, inside 0..9, so the start
    // is 10 + 5 * 20 = 110.
    val line = Math.rint(((desired - anchor) / gridSize).toDouble()).toInt().coerceIn(first, last)
    return anchor + line * gridSize
}

private fun snapRect(rect: PatternRect, grid: GridData, bitmap: Bitmap): PatternRect {
    // Left and top are snapped, then clamped to the image, one cell short of its far border. Right
    // and bottom stay at least one cell past them. An edge clamped to the image border may end up
    // off the grid lines.
    val newLeft = snap(rect.left.toFloat(), grid.confirmedX.toFloat(), grid.gridSize.toFloat()).coerceIn(0f, max(0f, bitmap.width - grid.gridSize.toFloat()))
    val newTop = snap(rect.top.toFloat(), grid.confirmedY.toFloat(), grid.gridSize.toFloat()).coerceIn(0f, max(0f, bitmap.height - grid.gridSize.toFloat()))
    // Example on a 300 px wide image with anchor 10 and cell 20: a right edge of 295 snaps to 290,
    // which is within newLeft + 20 and 300, so it stays. A right edge past the last line is pulled
    // back to 300, off the grid.
    val newRight = snap(rect.right.toFloat(), grid.confirmedX.toFloat(), grid.gridSize.toFloat()).coerceIn(grid.gridSize.toFloat() + newLeft, bitmap.width.toFloat())
    val newBottom = snap(rect.bottom.toFloat(), grid.confirmedY.toFloat(), grid.gridSize.toFloat()).coerceIn(grid.gridSize.toFloat() + newTop, bitmap.height.toFloat())
    return PatternRect(newLeft.toDouble(), newTop.toDouble(), newRight.toDouble(), newBottom.toDouble())
}
