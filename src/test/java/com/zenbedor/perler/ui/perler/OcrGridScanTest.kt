package com.zenbedor.perler.ui.perler

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Looper
import androidx.compose.runtime.mutableFloatStateOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Recognition through scanGrid / scanGridWithGrid as the tool calls them, with the OCR stand-in
 * (tesseract) behind ML Kit's API. The scan runs off the main thread as in the app; the test
 * thread turns the main looper, where the Task listeners land.
 */
@RunWith(RobolectricTestRunner::class)
class OcrGridScanTest {
    private fun scanOffMain(block: suspend () -> OCRScanResult): OCRScanResult {
        val scan = CoroutineScope(Dispatchers.Default).async { block() }
        val deadline = System.currentTimeMillis() + 120_000
        while (!scan.isCompleted && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // The scan's last progress write posted Compose's snapshot notice to the main looper. Run it
        // now: Robolectric drops queued messages when the test ends, and Compose's UI dispatcher,
        // shared by every later test in this JVM, would then wait for that message forever.
        shadowOf(Looper.getMainLooper()).idle()
        return runBlocking { scan.await() }
    }

    private fun stubImage(name: String) = File("stubs/data/images/$name").readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }

    /** Label -> (cell count, colour) of the buckets, checking each bucket's colour is its cells'. */
    private fun summary(result: OCRScanResult): Map<String, Int> = result.buckets.associate { bucket ->
        bucket.cells.forEach { assertTrue(bucket.label, it.color.perceptualDistanceTo(bucket.representativeColor) < 40) }
        bucket.label to bucket.cells.size
    }

    private fun assertColor(result: OCRScanResult, label: String, expected: Int) {
        val color = result.buckets.single { it.label == label }.representativeColor
        assertTrue("$label ${Integer.toHexString(color)}", color.perceptualDistanceTo(expected) < 25)
    }

    @Test
    fun stubPatternsAreReadIntoTheirCodesWithoutAxisNumbers() {
        // pattern-a: the whole image, rulers 1..12 above and 1..10 left included in the scan.
        val heart = stubImage("pattern-a.png")
        val progress = mutableFloatStateOf(0f)
        val a = scanOffMain { scanGrid(heart, GridData(70.0, 70.0, 70.0), PatternRect(0.0, 0.0, 930.0, 790.0), progress) }
        assertEquals(mapOf("A4" to 66, "B12" to 5, "K6" to 1, "D7" to 4, "H7" to 2), summary(a))
        assertColor(a, "A4", 0xFFF4A6A6.toInt()); assertColor(a, "K6", 0xFFFFF3A0.toInt()); assertColor(a, "H7", 0xFFB0D4F4.toInt())
        val cells = a.buckets.flatMap { it.cells }
        assertTrue(cells.all { it.x in 0..11 && it.y in 0..9 })
        assertEquals(listOf(5 to 9, 6 to 9), a.buckets.single { it.label == "H7" }.cells.map { it.x to it.y })
        assertTrue(a.unclassified.isEmpty())
        assertEquals(0.98f, progress.floatValue, 0.001f)

        // pattern-b through the hand-set path: region on the grid, every cell filled.
        val blocks = stubImage("pattern-b.png")
        val b = scanOffMain { scanGridWithGrid(blocks, GridData(72.0, 72.0, 72.0), PatternRect(72.0, 72.0, 936.0, 792.0), mutableFloatStateOf(0f)) }
        assertEquals(mapOf("E2" to 24, "F8" to 28, "G14" to 12, "M5" to 12, "P9" to 16, "R3" to 20, "T6" to 8), summary(b))
        assertColor(b, "G14", 0xFFE0D0FF.toInt())
    }

    @Test
    fun drawnPatternWithAnUnreadableCellHealsItByColour() {
        // 5 x 3 cells of 60 px from (20, 20); the cell at (4, 2) carries a smudge instead of a code.
        val codes = listOf("A1 A1 C3 C3 H7", "A1 A1 C3 H7 H7", "A1 C3 C3 H7 ?")
        val colors = mapOf("A1" to 0xFFF4A6A6.toInt(), "C3" to 0xFFB8E6B0.toInt(), "H7" to 0xFFB0D4F4.toInt())
        val image = Bitmap.createBitmap(340, 220, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(image).apply { drawColor(Color.WHITE) }
        val fill = Paint()
        val ink = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 22f; typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD); textAlign = Paint.Align.CENTER }
        codes.forEachIndexed { y, row ->
            row.split(' ').forEachIndexed { x, code ->
                val left = 20f + x * 60; val top = 20f + y * 60
                fill.color = colors[code] ?: colors.getValue("H7")
                canvas.drawRect(left, top, left + 60, top + 60, fill)
                if (code == "?") canvas.drawRect(left + 22, top + 26, left + 38, top + 34, ink)
                else canvas.drawText(code, left + 30, top + 38, ink)
            }
        }
        fill.color = Color.DKGRAY
        for (i in 0..5) canvas.drawRect(19f + i * 60, 19f, 21f + i * 60, 201f, fill)
        for (i in 0..3) canvas.drawRect(19f, 19f + i * 60, 321f, 21f + i * 60, fill)

        val result = scanOffMain { scanGridWithGrid(image, GridData(60.0, 20.0, 20.0), PatternRect(20.0, 20.0, 320.0, 200.0), mutableFloatStateOf(0f)) }
        assertEquals(mapOf("A1" to 5, "C3" to 5, "H7" to 5), summary(result))
        assertEquals(OCRBeadCell(4, 2, "H7", result.buckets.single { it.label == "H7" }.cells.last().color, false), result.buckets.single { it.label == "H7" }.cells.last())
    }
}
