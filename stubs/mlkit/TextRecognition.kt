// Stand-in for ML Kit's com.google.mlkit.vision.text.TextRecognition (test class path only). ML
// Kit's recognizer is native Android code that cannot load on the JVM, so getClient returns a
// recognizer that hands each image to Debian's tesseract (packages tesseract-ocr and
// tesseract-ocr-eng): `tesseract in.png - --psm 11 tsv`, sparse text, one row per word.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.io.File
import kotlin.math.max
import kotlin.math.roundToInt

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

    private fun recognize(bitmap: Bitmap): Text {
        // Tesseract wants capitals about 20 px and more; small chunks are enlarged (ML Kit reads
        // small print itself) and the boxes scaled back.
        val scale = max(1, (900.0 / max(bitmap.width, bitmap.height)).toInt().coerceAtMost(4))
        val input = if (scale == 1) bitmap else Bitmap.createScaledBitmap(bitmap, bitmap.width * scale, bitmap.height * scale, true)
        val png = File.createTempFile("ocr-", ".png")
        try {
            png.outputStream().use { input.compress(Bitmap.CompressFormat.PNG, 100, it) }
            png.copyTo(File("/tmp/ocr/chunk-${System.nanoTime()}.png")) // DEBUG
            val process = ProcessBuilder("tesseract", png.path, "-", "--psm", "11", "tsv").redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val tsv = process.inputStream.bufferedReader().readLines()
            check(process.waitFor() == 0) { "tesseract failed" }
            // Columns: level page block par line word left top width height conf text; level 5 is a word.
            val words = tsv.drop(1).map { it.split('\t') }.filter { it.size >= 12 && it[0] == "5" && it[11].isNotBlank() }
            val blocks = words.groupBy { it.subList(1, 5) }.values.map { line ->
                val elements = line.map { w ->
                    val (l, t, wd, h) = w.subList(6, 10).map { (it.toInt().toDouble() / scale).roundToInt() }
                    Text.Element(w[11], Rect(l, t, l + wd, t + h))
                }
                val box = Rect(elements[0].boundingBox).apply { elements.forEach { union(it.boundingBox!!) } }
                val lineText = elements.joinToString(" ") { it.text }
                Text.TextBlock(lineText, box, listOf(Text.Line(lineText, box, elements)))
            }
            return Text(blocks.joinToString("\n") { it.text }, blocks)
        } finally {
            png.delete()
        }
    }
}
