package com.zenbedor.perler.ui.perler

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

/**
 * One cell of the group on show: its own square of the source image (so the user can compare
 * the read label with the printed one), the label, and a thick blue frame when selected.
 */
@Composable
internal fun AdjustmentCellTile(cell: OCRBeadCell, sourceBitmap: Bitmap, grid: GridData, isSelected: Boolean, onClick: () -> Unit) {
    val patch = remember(sourceBitmap, grid, cell.x, cell.y) { cellPatch(sourceBitmap, grid, cell)?.asImageBitmap() }
    val shape = RoundedCornerShape(6.dp)
    Box(
        Modifier
            .aspectRatio(1f)
            .clip(shape)
            .background(Color(cell.color))
            .border(if (isSelected) 3.dp else 1.dp, if (isSelected) Color(0xFF1E88E5) else Color(0xFFDDDDDD), shape)
            .clickable(onClick = onClick)
            .semantics { selected = isSelected }
            .testTag("cell:${cellKey(cell)}"),
    ) {
        if (patch != null) Image(patch, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        Text(
            cell.label,
            Modifier.align(Alignment.BottomCenter).background(Color(0xCCFFFFFF)).padding(horizontal = 4.dp),
            color = Color.Black,
            fontSize = 12.sp,
            maxLines = 1,
        )
    }
}

/**
 * The cell's square in bitmap pixels: grid lines sit at confirmedX/Y + n * gridSize (as the
 * scanner and renderer place them). Clipped to the bitmap; null when nothing is left.
 */
private fun cellPatch(bitmap: Bitmap, grid: GridData, cell: OCRBeadCell): Bitmap? {
    val left = (grid.confirmedX + cell.x * grid.gridSize).roundToInt().coerceIn(0, bitmap.width)
    val top = (grid.confirmedY + cell.y * grid.gridSize).roundToInt().coerceIn(0, bitmap.height)
    val right = (grid.confirmedX + (cell.x + 1) * grid.gridSize).roundToInt().coerceIn(0, bitmap.width)
    val bottom = (grid.confirmedY + (cell.y + 1) * grid.gridSize).roundToInt().coerceIn(0, bitmap.height)
    if (right <= left || bottom <= top) return null
    return Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top)
}
