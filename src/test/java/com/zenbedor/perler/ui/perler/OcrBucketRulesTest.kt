package com.zenbedor.perler.ui.perler

import android.graphics.Rect
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The scanner's rules for words, buckets and axis numbers, on hand-made readings. */
@RunWith(RobolectricTestRunner::class)
class OcrBucketRulesTest {
    private val pink = 0xFFF4A6A6.toInt()
    private val pinkShade = 0xFFEAA0A4.toInt()
    private val blue = 0xFFB0D4F4.toInt()
    private val green = 0xFFB8E6B0.toInt()

    private fun cell(x: Int, y: Int, label: String, color: Int, confident: Boolean = true) = OCRBeadCell(x, y, label, color, confident)
    private fun one(cell: OCRBeadCell) = OCRColorBucket(label = cell.label, representativeColor = cell.color, cells = listOf(cell))
    private fun bucket(label: String, vararg cells: OCRBeadCell) = OCRColorBucket(label = label, representativeColor = meanCellColor(cells.toList()), cells = cells.toList())
    private fun List<OCRColorBucket>.shape() = map { it.label to it.cells.size }

    @Test
    fun wordsAreCodesNumbersOrNothing() {
        assertEquals(OcrWord("B12", null), readOcrWord("b12"))
        assertEquals(OcrWord("H1", null), readOcrWord("Hl"))
        assertEquals(OcrWord("A10", null), readOcrWord("|A1O"))
        assertEquals(OcrWord(null, 12), readOcrWord("12"))
        listOf("|", "A1A2", "1234", "ABC").forEach { assertEquals(it, null, readOcrWord(it)) }
    }

    @Test
    fun groupingSplitsALabelByColourAndMergingJoinsOnlySameLabelNearColours() {
        val grouped = groupCells(listOf(one(cell(0, 0, "A4", pink)), one(cell(1, 0, "A4", pink)), one(cell(2, 0, "A4", blue)), one(cell(3, 0, "H7", blue))))
        // A misread "A4" on a blue bead is kept apart from the pink A4s; largest first.
        assertEquals(listOf("A4" to 2, "A4" to 1, "H7" to 1), grouped.shape())
        assertTrue(grouped[0].representativeColor.perceptualDistanceTo(pink) < 1)

        // Same label, shade apart (groupCells split it): joined under the larger bucket's id. A
        // different label of the same colour, or the same label far off, is never joined.
        val large = bucket("A4", cell(0, 0, "A4", pink), cell(1, 0, "A4", pink))
        val merged = mergeSimilarBuckets(listOf(bucket("A4", cell(5, 5, "A4", 0xFFE08890.toInt())), large, bucket("B12", cell(2, 0, "B12", pink)), bucket("A4", cell(3, 0, "A4", blue))))
        assertEquals(listOf("A4" to 3, "B12" to 1, "A4" to 1), merged.shape())
        assertEquals(large.id, merged[0].id)
    }

    @Test
    fun dedupeKeepsTheLargestBucketOfALabel() {
        val pinkA4 = bucket("A4", cell(0, 0, "A4", pink), cell(1, 0, "A4", pink))
        val deduped = dedupeMisreadBuckets(listOf(bucket("A4", cell(2, 0, "A4", blue)), bucket("H7", cell(3, 0, "H7", blue)), pinkA4))
        assertEquals(listOf(pinkA4.id, "H7"), deduped.map { if (it.label == "A4") it.id else it.label })
    }

    @Test
    fun rulersAreFoundFromCountingNumbersAndBoundThePattern() {
        // Column ruler 1..5 on row -1 over columns 0..4 (3 misread as 8 is ignored), row ruler
        // 1..4 in column -1, and two lone numbers on row 2 that make no ruler.
        val numbers = (listOf(1, 2, 8, 4, 5).mapIndexed { i, n -> cell(i, -1, "$n", 0) } + (1..4).map { cell(-1, it - 1, "$it", 0) } +
            listOf(cell(1, 2, "7", 0), cell(3, 2, "9", 0))).associateBy { "${it.x},${it.y}" }
        val grid = GridData(10.0, 100.0, 100.0)
        val axis = detectAxisNumberCoords(numbers, -1, 6, -1, 6, Rect(90, 90, 160, 160), grid)
        assertEquals(setOf(-1), axis.excludedRows)
        assertEquals(setOf(-1), axis.excludedCols)
        assertEquals(listOf(0, 4, 0, 3), listOf(axis.minCol, axis.maxCol, axis.minRow, axis.maxRow))
        assertEquals(Rect(100, 100, 150, 140), axis.bounds)
        // Ruler numbers are never cells, even the misread one; lone numbers are left to healing.
        assertEquals(setOf("0,-1", "1,-1", "2,-1", "3,-1", "4,-1", "-1,0", "-1,1", "-1,2", "-1,3"), axis.excludedCoordinates)

        // No rulers: the scan range and rect stand.
        val none = detectAxisNumberCoords(emptyMap(), 0, 6, 0, 6, Rect(100, 100, 160, 160), grid)
        assertEquals(listOf(0, 5, 0, 5), listOf(none.minCol, none.maxCol, none.minRow, none.maxRow))
        assertEquals(Rect(100, 100, 160, 160), none.bounds)

        // A cell half outside counts by its centre unless the whole cell is required.
        assertTrue(containsGridCell(Rect(100, 100, 156, 160), 5, 0, grid, false))
        assertFalse(containsGridCell(Rect(100, 100, 156, 160), 5, 0, grid, true))
        // Rects that do not meet give an empty rect, not an inverted one.
        assertEquals(Rect(8, 8, 8, 8), Rect(0, 0, 5, 5).intersected(Rect(8, 8, 20, 20), 100, 100))
    }

    @Test
    fun healedCellsMoveByColourOrphansJoinAndLoneGuessesGo() {
        // An unconfirmed blue cell in the pink bucket moves to the blue one; a confident one stays.
        val a4 = bucket("A4", cell(0, 0, "A4", pink), cell(1, 0, "A4", pink), cell(2, 0, "A4", blue, false), cell(3, 0, "A4", blue))
        val h7 = bucket("H7", cell(0, 1, "H7", blue))
        val moved = reassignColorOutliers(listOf(a4, h7))
        assertEquals(listOf("0,0", "1,0", "3,0"), moved[0].cells.map { "${it.x},${it.y}" })
        assertEquals(listOf("H7", "H7"), moved[1].cells.map { it.label })

        // One cell of nearly A4's colour under another code joins A4; one of its own colour stays.
        val pinkA4 = bucket("A4", cell(0, 0, "A4", pink), cell(1, 0, "A4", pink), cell(2, 0, "A4", pink))
        val orphans = mergeOrphanBuckets(listOf(bucket("A5", cell(4, 0, "A5", pinkShade)), pinkA4, bucket("D7", cell(5, 0, "D7", green))))
        assertEquals(listOf("A4" to 4, "D7" to 1), orphans.shape())
        assertEquals(cell(4, 0, "A4", pinkShade, false), orphans[0].cells.last())

        // A healed cell far from every other cell is dropped; one beside the pattern stays.
        val kept = removeIsolatedHealedCells(listOf(bucket("A4", cell(0, 0, "A4", pink), cell(1, 1, "A4", pink, false), cell(9, 9, "A4", pink, false), cell(20, 20, "A4", pink))))
        assertEquals(listOf("0,0", "1,1", "20,20"), kept[0].cells.map { "${it.x},${it.y}" })
    }
}
