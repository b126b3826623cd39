package com.zenbedor.perler.ui.perler

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.unit.dp
import android.os.Looper
import org.junit.After
import com.zenbedor.perler.resetComposeUiDispatcher
import org.robolectric.Shadows.shadowOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Edge rules of moveSelected, removeSelected and the drag sweep (keyAt/selectAlong). */
@RunWith(RobolectricTestRunner::class)
class GridAdjustmentRulesTest {
    private val rule = createComposeRule()
    @get:Rule val host = composeHost(rule)
    init { resetComposeUiDispatcher() }

    private fun cell(x: Int, y: Int, label: String, color: Int = 1) = OCRBeadCell(x, y, label, color, false)
    private val a = OCRColorBucket("a", "A1", 10, listOf(cell(2, 0, "A1"), cell(0, 0, "A1"), cell(1, 1, "A1")))
    private val b = OCRColorBucket("b", "B2", 20, listOf(cell(0, 3, "B2"), cell(5, 0, "B2")))
    private val buckets = mutableStateOf(listOf(a, b))
    private val unclassified = mutableStateOf(listOf(cell(0, 2, "?", 7), cell(3, 0, "?", 8)))
    private val keys = mutableStateOf(emptySet<String>())
    private val onUnclassified = mutableStateOf(false)

    private fun move(from: OCRColorBucket?, label: String, id: String? = null, cells: List<OCRBeadCell> = from?.cells ?: unclassified.value) =
        moveSelected(from, cells, keys, onUnclassified, unclassified, buckets, label, id)
    private fun remove(from: OCRColorBucket?) = removeSelected(from, from?.cells ?: unclassified.value, keys, onUnclassified, unclassified, buckets)
    /**
     * The rule tests write state outside any composition, which posts Compose's snapshot notice to
     * the main looper. Run it before the test ends: Robolectric drops queued messages, and Compose's
     * UI dispatcher, shared by every later test in this JVM, would then wait for it forever.
     */
    @After fun runPostedSnapshotNotices() = shadowOf(Looper.getMainLooper()).idle()

    private fun layout() = buckets.value.associate { bucket -> bucket.label to bucket.cells.map { "${cellKey(it)}${it.label}" } }

    @Test
    fun moveActsOnlyOnSelectedCellsOnShow() {
        // Keys from another group, or none, move nothing and keep the selection.
        keys.value = setOf("0,3", "9,9")
        move(a, "B2", "b")
        assertSame(a, buckets.value[0]); assertEquals(setOf("0,3", "9,9"), keys.value)
        // Moving every cell empties and drops the source; moved cells take the label, target sorted by row then column.
        keys.value = setOf("2,0", "0,0", "1,1")
        move(a, "B2", "b")
        assertEquals(mapOf("B2" to listOf("0,0B2", "2,0B2", "5,0B2", "1,1B2", "0,3B2")), layout())
        assertEquals(emptySet<String>(), keys.value)
    }

    @Test
    fun newLabelMakesABucketAndAKnownOrStaleTargetDoesNot() {
        onUnclassified.value = true
        keys.value = setOf("3,0", "0,2")
        move(null, "C9")
        assertEquals(listOf("3,0C9", "0,2C9"), layout()["C9"])
        assertEquals(7, buckets.value.last().representativeColor)
        assertEquals(emptyList<OCRBeadCell>(), unclassified.value)
        // A typed label that exists, or a target id no longer present, lands in that bucket: one label, one bucket.
        onUnclassified.value = false
        keys.value = setOf("0,0")
        move(a, "B2")
        keys.value = setOf("2,0")
        move(buckets.value.first { it.id == "a" }, "B2", id = "gone")
        assertEquals(listOf("A1", "B2", "C9"), buckets.value.map { it.label })
        assertEquals(listOf("0,0B2", "2,0B2", "5,0B2", "0,3B2"), layout()["B2"])
    }

    @Test
    fun removeSendsBucketCellsToUnclassifiedAndDropsUnclassifiedOnes() {
        unclassified.value = unclassified.value + cell(1, 1, "?")
        keys.value = setOf("1,1", "2,0")
        remove(a)
        assertEquals(listOf("0,0A1"), layout()["A1"])
        // Sorted by row then column; a position already unclassified is not listed twice.
        assertEquals(listOf("2,0", "3,0", "1,1", "0,2"), unclassified.value.map(::cellKey))
        keys.value = setOf("0,0")
        remove(buckets.value[0])
        assertEquals(listOf("B2"), buckets.value.map { it.label })
        onUnclassified.value = true
        keys.value = setOf("3,0", "0,2")
        remove(null)
        assertEquals(listOf("0,0", "2,0", "1,1"), unclassified.value.map(::cellKey))
        assertEquals(emptySet<String>(), keys.value)
    }

    @Test
    fun dragSweepSelectsEveryTilePassedAndNeverUnselects() {
        val cells = (0 until 8).map { cell(it % 4, it / 4, "A1") }
        val state = LazyGridState()
        rule.setContent {
            LazyVerticalGrid(GridCells.Fixed(4), Modifier.size(230.dp), state, horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)) {
                items(cells.size) { Box(Modifier.size(50.dp)) }
            }
        }
        rule.waitForIdle()
        val tile = state.layoutInfo.visibleItemsInfo.first().size.width.toFloat()
        val pitch = state.layoutInfo.visibleItemsInfo[1].offset.x.toFloat()
        fun at(col: Int, row: Int) = Offset(col * pitch + tile / 2, row * pitch + tile / 2)
        // In the gap between tiles, and past the last row, there is no tile.
        assertNull(keyAt(state, cells, tile + 1f, tile / 2))
        assertNull(keyAt(state, cells, tile / 2, 2 * pitch + 1f))
        keys.value = setOf("3,1")
        // One event spanning the whole row catches all four tiles.
        selectAlong(state, cells, keys, at(0, 0), at(3, 0))
        assertEquals(setOf("3,1", "0,0", "1,0", "2,0", "3,0"), keys.value)
        // A diagonal through the gap corner adds only its two ends; a still pointer adds the tile under it.
        keys.value = emptySet()
        selectAlong(state, cells, keys, at(0, 0), at(1, 1))
        assertEquals(setOf("0,0", "1,1"), keys.value)
        selectAlong(state, cells, keys, at(0, 1), at(0, 1))
        assertEquals(setOf("0,0", "1,1", "0,1"), keys.value)
    }
}
