/*
 * Keeps every edit of the colour-code correction in state remembered here, filled once from the
 * buckets and unclassified cells passed in. Each recomposition derives the sorted bucket strip,
 * the group on show, its cells in reading order and how many of them are selected. The bucket
 * strip, the selection bar and the cell grid all read and write these same state holders through
 * small action objects, and the drag handler works against the grid's lazy layout state. Two
 * dialogs sit on top: one picks a target bucket, and one takes a label for a new bucket or a
 * rename.
 */
package com.zenbedor.perler.ui.perler

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenbedor.perler.ui.common.AppTextButton

/**
 * Colour-code correction: the user picks a group (a bucket or 未分类), selects cells by tap or
 * drag, and moves them to another bucket, a new one, or out of the group; a double tap on a
 * bucket renames it. All edits stay in local state, so 取消 hands nothing back and 确认 hands
 * the corrected buckets and unclassified cells to the caller.
 */
@Composable
internal fun GridAdjustmentScreen(
    bitmap: Bitmap,
    grid: GridData,
    buckets: List<OCRColorBucket>,
    unclassified: List<OCRBeadCell>,
    onCancel: () -> Unit,
    onConfirm: (List<OCRColorBucket>, List<OCRBeadCell>) -> Unit,
) {
    // remember has no key, so later changes to the buckets or unclassified parameters are not
    // picked up; this local copy is what gets edited, and only 确认 hands it out.
    val bucketState = remember { mutableStateOf(buckets) }
    val unclassifiedState = remember { mutableStateOf(unclassified) }
    val selectedBucketID = remember(calculation = SelectedBucketIdInitializer)
    val selectedUnclassified = remember { mutableStateOf(false) }
    // Holds cellKey strings; the count and the actions below match it against the cells on show
    // rather than using it as it stands.
    val selectedKeys = remember { mutableStateOf(emptySet<String>()) }
    val moveDialog = remember { mutableStateOf(false) }
    val newBucketDialog = remember { mutableStateOf(false) }
    // A non-null bucket opens the label dialog in rename mode; null while newBucketDialog is set
    // means a new bucket.
    val renameBucket = remember { mutableStateOf<OCRColorBucket?>(null) }
    val labelInput = remember { mutableStateOf("") }
    // Shared by the cell grid and its drag handler, so the handler works on the same laid-out
    // tiles the user sees.
    val cellGridState = rememberLazyGridState()
    // Below 360dp of screen width the clear button gets its compact label through
    // ClearSelectionButtonText.
    val compact = LocalConfiguration.current.screenWidthDp < 360

    val sortedBuckets = bucketState.value.sortedWith(BucketSizeDescending())
    // Found by id each time rather than held as an object, so after an edit this is the updated
    // bucket; if moveSelected dropped the bucket after its last cell moved out, this is null and
    // the grid shows no cells.
    val selectedBucket = bucketState.value.firstOrNull { it.id == selectedBucketID.value }
    val showingUnclassified = isUnclassifiedSelected(selectedUnclassified)
    // Cells are listed in reading order: row by row, left to right.
    val currentCells = if (showingUnclassified) {
        unclassifiedState.value.sortedWith(compareBy(GridAdjustmentScreenUnclassifiedByY, GridAdjustmentScreenUnclassifiedByX))
    } else {
        selectedBucket?.cells.orEmpty().sortedWith(compareBy({ it.y }, GridAdjustmentScreenCurrentCellsByX))
    }
    // "unclassified" for the 未分类 group, otherwise the selected bucket id; it goes into every grid
    // item key through GroupedCellKey.
    val groupKey = if (showingUnclassified) "unclassified" else selectedBucketID.value.orEmpty()
    // Keys selected in another group do not count: with keys {a, b} and only cell a on show, the
    // bar reads 已选 1 / n.
    val selectedCount = currentCells.count { cellKey(it) in selectedKeysOf(selectedKeys) }

    Column(Modifier.fillMaxSize().background(Color.White)) {
        Row(
            Modifier.fillMaxWidth().statusBarsPadding().height(56.dp).padding(horizontal = 18.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AppTextButton(onCancel, Modifier.width(64.dp)) { Text("取消") }
            Spacer(Modifier.weight(1f))
            Text("色号校正", fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            // Passes the current edited lists; nothing reaches the caller before this.
            AppTextButton({ onConfirm(bucketState.value, unclassifiedState.value) }, Modifier.width(64.dp)) {
                Text("确认", fontWeight = FontWeight.SemiBold)
            }
        }
        LazyRow(Modifier.fillMaxWidth(), contentPadding = PaddingValues(horizontal = 8.dp)) {
            // The 未分类 entry always comes first, under a fixed key, ahead of the sorted buckets.
            item(key = "unclassified") { UnclassifiedBucketItem(selectedBucketID, selectedUnclassified, selectedKeys, unclassifiedState)(this) }
            items(
                sortedBuckets.size,
                key = ItemKeyAt(BucketIdKey, sortedBuckets),
                contentType = ItemsContentTypeAdapter(ItemsDefaultContentType, sortedBuckets),
            ) { index ->
                BucketItemContent(sortedBuckets, selectedBucket, selectedUnclassified, selectedBucketID, selectedKeys, renameBucket, labelInput)(this, index)
            }
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("已选 $selectedCount / ${currentCells.size}", Modifier.weight(1f).padding(start = 8.dp), fontSize = 13.sp, color = Color(0xFF666666))
            AppTextButton(SelectAllCells(currentCells, selectedKeys)) { Text("全选") }
            AppTextButton(ClearSelectionAction(selectedKeys)) { with(ClearSelectionButtonText(compact)) { invoke() } }
            // 移到 and 移除 appear only while at least one cell on show is selected.
            if (selectedCount > 0) {
                AppTextButton(OpenMoveDialog(moveDialog)) { Text("移到") }
                AppTextButton(RemoveSelectedAction(selectedBucket, currentCells, selectedKeys, selectedUnclassified, unclassifiedState, bucketState)) { Text("移除") }
            }
        }
        // Adaptive columns fit as many tiles of at least 64dp as the width allows. The pointer
        // handler is keyed on currentCells, so it restarts when the group or its contents change
        // and never maps a touch onto an outdated list.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(64.dp),
            // Padding sits outside pointerInput so drag positions and tile offsets share one origin.
            modifier = Modifier.weight(1f).fillMaxWidth().padding(8.dp)
                .pointerInput(currentCells) { awaitEachGesture { detectDragSelection(cellGridState, currentCells, selectedKeys) } },
            state = cellGridState,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Items follow the order of currentCells, so a tile's index points back at its cell.
            items(
                currentCells.size,
                key = ItemKeyAt(GroupedCellKey(groupKey), currentCells),
                contentType = ItemsContentTypeAdapter(ItemsDefaultContentType, currentCells),
            ) { index -> CellItemContent(currentCells, bitmap, grid, selectedKeys)(this, index) }
        }
    }

    if (moveDialog.value) {
        // The group on show is no target for its own cells.
        val targets = sortedBuckets.filter { showingUnclassified || it.id != selectedBucket?.id }
        // Each target row gets a MoveSelectedAndClose action built on the same state holders, so a
        // move edits only the local bucket and unclassified state.
        AlertDialog(
            onDismissRequest = CloseMoveDialog(moveDialog),
            title = { Text("移到") },
            text = {
                LazyColumn(Modifier.heightIn(max = 360.dp)) {
                    // Rows are keyed by bucket id, like the bucket strip.
                    items(targets.size, key = ItemKeyAt(BucketIdKey, targets)) { index ->
                        val target = targets[index]
                        AppTextButton(
                            MoveSelectedAndClose(target, selectedBucket, currentCells, selectedKeys, selectedUnclassified, unclassifiedState, bucketState, moveDialog),
                            Modifier.fillMaxWidth(),
                        ) { with(BucketLabelText(target)) { invoke() } }
                    }
                }
            },
            confirmButton = { AppTextButton(OpenNewBucketDialog(moveDialog, labelInput, newBucketDialog)) { Text("新建色号") } },
            dismissButton = { AppTextButton(CloseMoveDialog(moveDialog)) { Text("取消") } },
        )
    }
    // Read once into a local, so the title, the confirm action and its text all agree on whether
    // this is a rename.
    val renaming = renameBucket.value
    // BucketRenameAction only sets renameBucket, so the label dialog also opens for a rename.
    if (newBucketDialog.value || renaming != null) {
        // CloseNewBucketDialog gets both the new-bucket flag and the rename holder, so dismissing
        // ends either mode; typed text goes through UppercaseLabelInput into labelInput.
        AlertDialog(
            onDismissRequest = CloseNewBucketDialog(newBucketDialog, renameBucket),
            title = { Text(if (renaming == null) "新建色号" else "修改色号") },
            text = { OutlinedTextField(labelInput.value, UppercaseLabelInput(labelInput), singleLine = true, placeholder = { Text("色号") }) },
            // Confirm shows only once a label is typed, so no bucket gets an empty name.
            confirmButton = {
                if (labelInput.value.isNotBlank()) AppTextButton(
                    ConfirmBucketAction(renaming, labelInput, selectedBucket, currentCells, selectedKeys, selectedUnclassified, unclassifiedState, bucketState, newBucketDialog, renameBucket),
                ) { with(ConfirmButtonText(renaming)) { invoke() } }
            },
            dismissButton = { AppTextButton(CloseNewBucketDialog(newBucketDialog, renameBucket)) { Text("取消") } },
        )
    }
}
