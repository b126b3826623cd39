/*
 * Draws the result's colour list beneath the pattern: a header row with the number of buckets, the
 * count of unclassified cells, a sort switch and a mask style switch, then a horizontal row of
 * chips, one per bucket, and, while a bucket is selected, an opacity slider. The caller owns every
 * state it changes (sort mode, selected bucket id, mask style and opacity), so the pattern
 * overlays that read the same states redraw as soon as a chip or the slider writes them.
 */
package com.zenbedor.perler.ui.perler

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The recognised colours: one chip per bucket with its colour, label and bead count, in the chosen
 * order. Tapping a chip highlights its beads on the pattern; tapping it again clears the highlight.
 */
@Composable
internal fun PerlerBucketPanel(
    result: OCRScanResult,
    sortMode: MutableState<ColorBucketSortMode>,
    selectedBucketID: MutableState<String?>,
    maskStyle: MutableState<HighlightMaskStyle>,
    maskOpacity: MutableFloatState,
) {
    Column(Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 12.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("共 ${result.buckets.size} 种颜色", Modifier.weight(1f), fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
            // Shown only when some inked cells were left unclassified; the number is the length of
            // that list.
            if (result.unclassified.isNotEmpty()) Text("未识别 ${result.unclassified.size}", color = Color.Gray, fontSize = 12.sp)
            // The chip shows the current mode's title; a tap replaces the mode with its toggled
            // value, and the chip row below is re-sorted on the next composition.
            PerlerToolChip(sortMode.value.title) { sortMode.value = sortMode.value.toggled }
            // A tap takes the first style in declaration order that differs from the current one:
            // from the first entry it moves to the second, and from any other entry it goes back
            // to the first.
            PerlerToolChip("遮罩${maskStyle.value.title}") {
                // Each style brings its own starting opacity, tuned to its colour.
                maskStyle.value = HighlightMaskStyle.entries.first { it != maskStyle.value }
                maskOpacity.floatValue = maskStyle.value.defaultOpacity
            }
        }
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keying items by bucket id lets the row keep each chip's identity when a change of
            // sort mode reorders the list.
            items(result.buckets.sortedForDisplay(sortMode.value), key = { it.id }) { bucket ->
                val selected = bucket.id == selectedBucketID.value
                // A tap on the selected chip writes null and clears the highlight; a tap on any
                // other chip selects that one instead. The merged semantics make the chip one
                // selectable node for accessibility services.
                Row(
                    Modifier
                        .border(if (selected) 2.dp else 1.dp, if (selected) Color(0xFF4757C7) else Color(0xFFDDDDDD), RoundedCornerShape(8.dp))
                        .clickable { selectedBucketID.value = if (selected) null else bucket.id }
                        .semantics(mergeDescendants = true) { this.selected = selected }
                        .padding(horizontal = 8.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // The faint dark border keeps a white or pale swatch visible against the white
                    // panel.
                    Box(Modifier.size(18.dp).background(bucket.representativeColor.toComposeColor(), RoundedCornerShape(4.dp)).border(1.dp, Color(0x33000000), RoundedCornerShape(4.dp)))
                    Text(bucket.label, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                    Text("${bucket.cells.size}", color = Color.Gray, fontSize = 12.sp)
                }
            }
        }
        // The slider only matters while a mask is drawn, so it appears only when some bucket is
        // selected.
        if (selectedBucketID.value != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("遮罩透明度", fontSize = 12.sp, color = Color.Gray)
                // The range stops at 0.2, so the slider can never make the mask fully transparent.
                Slider(maskOpacity.floatValue, { maskOpacity.floatValue = it }, Modifier.weight(1f), valueRange = 0.2f..1f)
            }
        }
    }
}
