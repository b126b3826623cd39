// Stand-in for ML Kit's com.google.mlkit.vision.text.TextRecognition (test class path only). ML
// Kit's recognizer is native Android code that cannot load on the JVM, so getClient returns a
// recognizer that hands each image to Debian's tesseract (packages tesseract-ocr and
// tesseract-ocr-eng): `tesseract in.png - --psm 11 tsv`, sparse text, one row per word.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.io.File

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptionsInterface): TextRecognizer = TesseractRecognizer

    /**
     * Recognises synchronously on the calling thread and returns an already completed Task; as
     * with ML Kit, listeners added without an executor then run on the main looper.
     */
    private object TesseractRecognizer : TextRecognizer {
        override fun process(image: InputImage): Task<Text> =
            try { Tasks.forResult(recognize(image.bitmap)) } catch (e: Exception) { Tasks.forException(e) }
    }

    // White margin around the image, taken off the boxes again.
    private const val PAD = 24

    /**
     * What ML Kit copes with and tesseract does not: coloured backgrounds and table lines. Dark
     * pixels become black ink on white, thin (at most 8 px) rows or columns that are mostly ink
     * (grid lines) are cleared, and a margin keeps lines off the image edge.
     */
    private fun inkOnly(bitmap: Bitmap): Bitmap {
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w * h).also { bitmap.getPixels(it, 0, w, 0, 0, w, h) }
        val ink = BooleanArray(w * h) { Color.red(pixels[it]) * 299 + Color.green(pixels[it]) * 587 + Color.blue(pixels[it]) * 114 < 128_000 }
        fun thinLines(count: Int, mostlyInk: (Int) -> Boolean): Set<Int> =
            (0 until count).filter(mostlyInk).fold(ArrayList<MutableList<Int>>()) { runs, i ->
                if (runs.lastOrNull()?.last() == i - 1) runs.last() += i else runs += mutableListOf(i); runs
            }.filter { it.size <= 8 }.flatten().toSet()
        val rows = thinLines(h) { y -> (0 until w).count { ink[y * w + it] } > w / 2 }
        val cols = thinLines(w) { x -> (0 until h).count { ink[it * w + x] } > h / 2 }
        val out = IntArray((w + 2 * PAD) * (h + 2 * PAD)) { Color.WHITE }
        for (y in 0 until h) for (x in 0 until w) {
            if (ink[y * w + x] && y !in rows && x !in cols) out[(y + PAD) * (w + 2 * PAD) + x + PAD] = Color.BLACK
        }
        return Bitmap.createBitmap(out, w + 2 * PAD, h + 2 * PAD, Bitmap.Config.ARGB_8888)
    }

    /** Word boxes (in the input image's pixels) and texts tesseract reads in [png] with page mode [psm]. */
    private fun words(png: File, psm: Int): List<Pair<Rect, String>> {
        val process = ProcessBuilder("tesseract", png.path, "-", "--psm", "$psm", "tsv").redirectError(ProcessBuilder.Redirect.DISCARD).start()
        val tsv = process.inputStream.bufferedReader().readLines()
        check(process.waitFor() == 0) { "tesseract failed" }
        // Columns: level page block par line word left top width height conf text; level 5 is a word.
        return tsv.drop(1).map { it.split('\t') }.filter { it.size >= 12 && it[0] == "5" && it[11].isNotBlank() }.map { w ->
            val (l, t, width, height) = w.subList(6, 10).map(String::toInt)
            Rect(l - PAD, t - PAD, l - PAD + width, t - PAD + height) to w[11]
        }
    }

    /**
     * Sparse-text mode reads the codes but skips lone digits stacked in a column (a row ruler);
     * a second, block-mode pass adds the numbers it finds where the first pass read nothing.
     * Each word is returned as its own block with one line, as ML Kit may do.
     */
    private fun recognize(bitmap: Bitmap): Text {
        val png = File.createTempFile("ocr-", ".png")
        try {
            png.outputStream().use { inkOnly(bitmap).compress(Bitmap.CompressFormat.PNG, 100, it) }
            val sparse = words(png, 11)
            val numbers = words(png, 6).filter { (box, text) -> text.all(Char::isDigit) && sparse.none { Rect.intersects(it.first, box) } }
            val blocks = (sparse + numbers).map { (box, text) -> Text.TextBlock(text, box, listOf(Text.Line(text, box, listOf(Text.Element(text, box))))) }
            return Text(blocks.joinToString("\n") { it.text }, blocks)
        } finally {
            png.delete()
        }
    }
}
