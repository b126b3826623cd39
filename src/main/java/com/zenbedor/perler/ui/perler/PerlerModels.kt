/*
 * Extension helpers for the perler screen that cycle display enums, order OCR color buckets and
 * compare or format packed ARGB integers. Bucket ordering goes through compareAsColorLabel, which
 * uses colorLabelParts to split each label into a letter family and an optional numeric suffix.
 * The distance, hex and darkness helpers read only the low 24 RGB bits, so alpha never changes
 * their results.
 */
package com.zenbedor.perler.ui.perler

import androidx.compose.ui.graphics.Color
import java.util.Locale

val GridDisplayColor.next: GridDisplayColor
    get() {
        val values = GridDisplayColor.entries
        // The modulo wraps the last entry back to the first.
        return values[(values.indexOf(this) + 1) % values.size]
    }

val GridDisplayType.next: GridDisplayType
    get() = when (this) {
        GridDisplayType.TenByTen -> GridDisplayType.FiveByFive
        GridDisplayType.FiveByFive -> GridDisplayType.TenByTen
    }

fun List<OCRColorBucket>.sortedForDisplay(mode: ColorBucketSortMode): List<OCRColorBucket> = when (mode) {
    // Bigger buckets come first, and buckets of equal size fall back to label order.
    ColorBucketSortMode.Count -> sortedWith { lhs, rhs ->
        if (lhs.cells.size != rhs.cells.size) rhs.cells.size.compareTo(lhs.cells.size)
        else compareAsColorLabel(lhs.label, rhs.label)
    }
    ColorBucketSortMode.Label -> sortedWith { lhs, rhs -> compareAsColorLabel(lhs.label, rhs.label) }
}

private fun compareAsColorLabel(lhsRaw: String, rhsRaw: String): Int {
    val lhs = colorLabelParts(lhsRaw)
    val rhs = colorLabelParts(rhsRaw)
    // Families compare as text, and suffixes compare as numbers, so "A2" sorts before "A10". A
    // label with no suffix sorts before one that has a suffix. Full uppercase text settles any
    // remaining tie.
    val family = lhs.first.compareTo(rhs.first)
    if (family != 0) return family
    val left = lhs.second
    val right = rhs.second
    if (left != null && right != null && left != right) return left.compareTo(right)
    if (left == null && right != null) return -1
    if (left != null && right == null) return 1
    return lhsRaw.uppercase().compareTo(rhsRaw.uppercase())
}

private fun colorLabelParts(raw: String): Pair<String, Int?> {
    val label = raw.trim().uppercase()
    // A label with no leading letters, such as "12", uses the whole label as its family and gets a
    // null suffix.
    val family = label.takeWhile { it.isLetter() }.ifBlank { label }
    val suffix = label.dropWhile { it.isLetter() }.takeWhile { it.isDigit() }.toIntOrNull()
    return family to suffix
}

fun Int.toComposeColor(): Color = Color(this)

fun Int.rgbDistanceTo(other: Int): Double {
    // The infix calls apply left to right, so this is (this shr 16) and 0xFF, which is the red
    // byte.
    val r1 = this shr 16 and 0xFF
    val g1 = this shr 8 and 0xFF
    val b1 = this and 0xFF
    val r2 = other shr 16 and 0xFF
    val g2 = other shr 8 and 0xFF
    val b2 = other and 0xFF
    val dr = (r1 - r2).toDouble()
    val dg = (g1 - g2).toDouble()
    val db = (b1 - b2).toDouble()
    return kotlin.math.sqrt(dr * dr + dg * dg + db * db)
}

/**
 * Calculates the color distance between two ARGB colors using fixed per-channel weights (2, 4, 3).
 */
fun Int.perceptualDistanceTo(other: Int): Double {
    val r1 = this shr 16 and 0xFF
    val g1 = this shr 8 and 0xFF
    val b1 = this and 0xFF
    val r2 = other shr 16 and 0xFF
    val g2 = other shr 8 and 0xFF
    val b2 = other and 0xFF
    val rDiff = (r1 - r2).toDouble()
    val gDiff = (g1 - g2).toDouble()
    val bDiff = (b1 - b2).toDouble()
    return kotlin.math.sqrt(
        2.0 * rDiff * rDiff +
        4.0 * gDiff * gDiff +
        3.0 * bDiff * bDiff
    )
}

/**
 * Formats ARGB color to a Hex string (e.g., "#FF0000")
 */
fun Int.toHexString(): String {
    // The mask drops alpha, so 0x800000FF becomes "#0000FF". The padding keeps six digits.
    val hex = (this and 0xFFFFFF).toString(16).padStart(6, '0').uppercase()
    return "#$hex"
}

/**
 * Determines if a color is dark (luminance-based).
 */
fun Int.isDarkColor(): Boolean {
    val r = (this shr 16 and 0xFF).toDouble()
    val g = (this shr 8 and 0xFF).toDouble()
    val b = (this and 0xFF).toDouble()
    // Luminance falls between 0 and 255, and 127.5 is the midpoint of that range.
    val luminance = (0.299 * r + 0.587 * g + 0.114 * b)
    return luminance < 127.5
}
