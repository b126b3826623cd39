/*
 * Checks the bead tool's pure rules directly, without driving any UI: RecognitionCache round trips
 * and its miss cases, PatternMirror's reflection of cells, grid, area and line phase,
 * positiveModulo, ImageTransform's fitting and minimap frame, and bucket sorting. All of them
 * share the fixture result, whose grid has cells 10 px wide starting at x = 5, so cell x spans 5 +
 * 10x to 15 + 10x.
 */
package com.zenbedor.perler.ui.perler

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The tool's own rules: the result cache, mirroring, grid phase arithmetic and the view transform. */
@RunWith(RobolectricTestRunner::class)
class PerlerToolRulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun cell(x: Int, y: Int, label: String = "A1") = OCRBeadCell(x, y, label, 0xFFAA0000.toInt(), true)

    /**
     * Two buckets, one unclassified cell, a pattern area, and non-zero grid offsets, so that
     * mirroring and the cache both have every field to carry.
     */
    private val result = OCRScanResult(
        buckets = listOf(
            OCRColorBucket("a", "A1", 0xFFAA0000.toInt(), listOf(cell(2, 0), cell(3, 1)), anchorX = 2),
            OCRColorBucket("b", "B10", 0xFF00AA00.toInt(), listOf(cell(9, 4, "B10")), anchorX = 9, anchorY = 4),
        ),
        unclassified = listOf(OCRBeadCell(5, 5, "?", 0xFF123456.toInt(), false)),
        grid = GridData(10.0, 5.0, 7.0),
        patternRect = PatternRect(20.0, 10.0, 100.0, 80.0),
        gridOffsetStepsX = 2,
        gridOffsetStepsY = -1,
    )

    @Test
    fun cacheKeepsAResultPerSourceAndTreatsDamageAsAMiss() {
        // The cache is a per-process singleton; clearing it makes get bind to this test's files
        // directory.
        RecognitionCache::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        val cache = RecognitionCache.get(context)
        cache.save("https://x/a.png", result)
        // A null area and an empty bucket list must round-trip too.
        cache.save("https://x/b.png", result.copy(patternRect = null, buckets = emptyList()))
        assertEquals(result, cache.load("https://x/a.png"))
        assertEquals(result.copy(patternRect = null, buckets = emptyList()), cache.load("https://x/b.png"))
        assertNull(cache.load("https://x/c.png"))
        cache.remove("https://x/b.png")
        assertNull(cache.load("https://x/b.png"))
        // A damaged file and one of an older schema both read as a miss.
        val dir = File(context.filesDir, "recognition_cache")
        // After b is removed only a's file remains, and truncated JSON makes load return null
        // instead of throwing.
        dir.listFiles()!!.single().writeText("{\"schemaVersion\":4,\"grid\":")
        assertNull(cache.load("https://x/a.png"))
        cache.save("https://x/a.png", result)
        val file = dir.listFiles()!!.single()
        // A well-formed file whose schemaVersion is 3 is also treated as a miss.
        file.writeText(file.readText().replace("\"schemaVersion\":4", "\"schemaVersion\":3"))
        assertNull(cache.load("https://x/a.png"))
    }

    @Test
    fun mirrorReflectsColumnsGridAndAreaAndUndoesItself() {
        val mirror = PatternMirror.forResult(imageWidth = 130, result = result)
        // Mirroring cell x within the 130 px image spans 130 - (15 + 10x) to 125 - 10x. With the
        // mirrored grid starting at 5, that is cell 11 - x, so cells 2 and 3 become 9 and 8, and
        // cell 9 becomes 2.
        assertEquals(11, mirror.columnPivot)
        val mirrored = mirror.result(result)
        assertEquals(listOf(9, 8), mirrored.buckets[0].cells.map { it.x })
        assertEquals(2, mirrored.buckets[1].cells.single().x)
        assertEquals(-2, mirrored.gridOffsetStepsX)
        assertEquals(PatternRect(30.0, 10.0, 110.0, 80.0), mirrored.patternRect)
        // Cell 3 spans x 35..45; mirrored it is cell 8 and spans 130-45..130-35.
        val grid = mirrored.grid
        assertEquals(85.0, grid.confirmedX + 8 * grid.gridSize, 1e-9)
        assertEquals(result, mirror.result(mirrored))
        // Major lines every 10 from phase 3 reflect to phase (pivot + 1 - 3) mod 10.
        assertEquals(9, mirror.lineStyle(GridLineStyle(10, 3, 4)).verticalMajorPhase)
        // With no result there is no grid to reflect, so the pivot is 0.
        assertEquals(0, PatternMirror.forResult(100, null).columnPivot)
    }

    @Test
    fun positiveModuloWrapsNegativesAndSurvivesZero() {
        // -3 wraps to -3 + 10 = 7. A zero divisor yields 0 instead of throwing.
        assertEquals(7, positiveModulo(-3, 10))
        assertEquals(0, positiveModulo(-10, 10))
        assertEquals(3, positiveModulo(13, 10))
        assertEquals(0, positiveModulo(5, 0))
    }

    @Test
    fun transformFitsCentresFlipsAndFramesTheMinimap() {
        // A 200x100 image in a 400x800 view at scale 1 with no pan. Fitting the width gives a
        // source scale of 400 / 200 = 2, and the image is centred vertically at (800 - 100 * 2) /
        // 2 = 300.
        val fit = ImageTransform(1f, 0f, 0f, 400f, 800f, 200, 100, flipped = false)
        assertEquals(2f, fit.sourceScale)
        assertEquals(300f, fit.top)
        assertEquals(20f, fit.sourceToScreenX(10.0))
        // Flipped, x 10 maps to 400 - 20 = 380.
        assertEquals(380f, fit.copy(flipped = true).sourceToScreenX(10.0))
        // At 100% the real-size scale replaces fitting; pan offsets shift the image.
        val real = fit.copy(scale = 2f, offsetX = 30f, sourceScaleAt100Percent = 1.5f)
        assertEquals(3f, real.sourceScale)
        // Scaled by 3, the image is 600 px wide. Centred it starts at (400 - 600) / 2 = -100, and
        // the 30 px pan moves it to -70.
        assertEquals(-70f, real.left)
        // The minimap frame covers the whole minimap when the image exactly fills the view width.
        val frame = fit.minimapViewport(100f, 50f)
        assertEquals(0f, frame.left)
        assertEquals(100f, frame.right)
        // The minimap is 100 px for the 200 px image, a factor of 0.25 from screen. The view top
        // lies 300 px above the image top, so the frame starts at -300 * 0.25 = -75.
        assertEquals(-75f, frame.top)
    }

    @Test
    fun bucketsSortByCountThenLabelNumbersNumerically() {
        // Each bucket's size is its cell count: A10 has 3, A2 has 3, B1 has 5 and a3 has 1.
        val buckets = listOf("A10" to 3, "A2" to 3, "B1" to 5, "a3" to 1).map { (label, n) ->
            OCRColorBucket(label = label, representativeColor = 0, cells = List(n) { cell(it, 0) })
        }
        // By count, B1 (5) comes first. The tie between A2 and A10 at 3 is broken by label with
        // numbers compared numerically, and a3 (1) comes last.
        assertEquals(listOf("B1", "A2", "A10", "a3"), buckets.sortedForDisplay(ColorBucketSortMode.Count).map { it.label })
        // By label, letters compare without case and numbers by value: A2, a3 and A10 share the
        // letter and order 2 < 3 < 10, and B1 comes after them.
        assertEquals(listOf("A2", "a3", "A10", "B1"), buckets.sortedForDisplay(ColorBucketSortMode.Label).map { it.label })
    }
}
