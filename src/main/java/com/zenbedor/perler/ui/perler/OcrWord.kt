package com.zenbedor.perler.ui.perler

/** A recognised word: either a colour code (label) or an axis number. */
internal data class OcrWord(val label: String?, val number: Int?)

private val COLOR_CODE = Regex("[A-Z]{1,2}[0-9]{1,3}")

// Letters the recognizer gives for digits; only used after a code's first letter.
private val DIGIT_LOOKALIKES = mapOf('O' to '0', 'D' to '0', 'Q' to '0', 'I' to '1', 'L' to '1', 'T' to '1', 'Z' to '2', 'S' to '5', 'G' to '6', 'B' to '8')

/**
 * Reads "A12" as a code and "12" as a number; other words (grid lines, noise) give null. A code
 * read with look-alike letters ("Al") is mended to its digits ("A1"): the recognizer reads such a
 * font the same way in every cell, so the mended code is as sure as a plain one.
 */
internal fun readOcrWord(raw: String): OcrWord? {
    val text = raw.uppercase().filter { it in 'A'..'Z' || it in '0'..'9' }
    if (text.isEmpty()) return null
    if (text.all { it in '0'..'9' }) return if (text.length <= 3) OcrWord(null, text.toInt()) else null
    if (COLOR_CODE.matches(text)) return OcrWord(text, null)
    val mended = text.take(1) + text.drop(1).map { DIGIT_LOOKALIKES[it] ?: it }.joinToString("")
    return if (COLOR_CODE.matches(mended)) OcrWord(mended, null) else null
}
