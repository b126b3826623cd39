/*
 * Finds the cell size and line phase of a regular grid drawn in a bitmap, and the rectangle that
 * the grid pattern covers. getGridData first estimates the cell size from the spacing of colour
 * edges along sampled pixel rows. It then finds one line position per axis by sweeping the phase
 * over a summed edge-strength profile. The size is refined twice: by averaging long spans of
 * snapped lines on both axes, and, for very fine or poorly supported sizes, by testing multiples 2
 * to 6 that may show stronger or major lines. detectPatternRect takes the resulting GridData,
 * measures how many grid lines cross each row and column, and trims weak borders and pale
 * coordinate-like bands.
 */
package com.zenbedor.perler.ui.perler

import android.graphics.Bitmap
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class RobustGridAnalyzer {

    /**
     * Returns null when no size could be voted or either axis is shorter than 20 pixels.
     * confirmedX is the x of one vertical line and confirmedY the y of one horizontal line, both
     * near the image centre. They can be fractional, because the phase is swept in half-pixel
     * steps and the size itself is fractional.
     */
    fun getGridData(bitmap: Bitmap): GridData? {
        val size = calculateGridSize(bitmap) ?: return null

        val confirmedX = findBestLineGlobal(bitmap, size, true) ?: return null
        val confirmedY = findBestLineGlobal(bitmap, size, false) ?: return null

        return GridData(size, confirmedX, confirmedY)
    }

    /**
     * Each sampled row votes for one local pitch. The most common rounded vote is averaged, then
     * refined by long-span signals and finally by the small-texture multiple test. Returns null
     * when no row produced a vote.
     */
    fun calculateGridSize(bitmap: Bitmap): Double? {
        val raw = BitmapPixelReader(bitmap)
        val votes = ArrayList<Double>()

        // Rows run from 10% to 90% of the height in steps of height/25. For a height of 1000 that
        // is rows 100, 140, …, 860, which is 20 rows.
        val sampleCount = 25
        val startY = bitmap.height / 10
        val endY = bitmap.height * 9 / 10
        val step = (bitmap.height / sampleCount).coerceAtLeast(1)

        for (y in startY until endY step step) {
            // Each row reads pixels from y-3 to y+3, so rows closer than 10 pixels to either
            // border are skipped.
            if (y < 10 || y > bitmap.height - 10) continue

            // signal[x] is the summed RGB change from x-1 to x, averaged over seven rows. Entries
            // outside 4 until width-4 stay 0.
            val signal = DoubleArray(bitmap.width)
            val halfK = 3

            for (x in 4 until bitmap.width - 4) {
                var diff = 0.0
                var cnt = 0

                for (dk in -halfK..halfK) {
                    val yy = y + dk

                    val dr = Math.abs(raw.r(x, yy) - raw.r(x - 1, yy))
                    val dg = Math.abs(raw.g(x, yy) - raw.g(x - 1, yy))
                    val db = Math.abs(raw.b(x, yy) - raw.b(x - 1, yy))
                    diff += (dr + dg + db)
                    cnt++
                }

                signal[x] = diff / cnt.coerceAtLeast(1)
            }

            // An edge is a local maximum over ±2 samples whose value is above 30.
            val threshold = 30.0
            val edges = ArrayList<Int>()

            for (x in 5 until bitmap.width - 5) {
                val v = signal[x]
                if (v > threshold &&
                    v >= signal[x - 1] &&
                    v >= signal[x + 1] &&
                    v >= signal[x - 2] &&
                    v >= signal[x + 2]
                ) {
                    // An edge closer than 9 pixels to the previously accepted one is dropped, even
                    // when it is stronger.
                    if (edges.isEmpty() || x - edges.last() > 8) {
                        edges.add(x)
                    }
                }
            }

            // Accepted edges are already at least 9 apart, so merging joins chains of edges that
            // are 9 to 15 apart. At least 6 edges are needed to form one window of 5 gaps.
            val cleanEdges = mergeCloseEdges(edges, 15)
            if (cleanEdges.size < 6) continue

            val window = 5
            val localSizes = ArrayList<Double>()

            // Slides a window over 5 consecutive gaps. The window is accepted only if every gap
            // lies within max(3.5, 12% of the mean) of the mean, and the mean is above 12.
            // Example: edges 100, 120, 141, 160, 180, 201 give a span of 101 and a mean of 20.2.
            // The tolerance is 3.5, and the gaps 20, 21, 19, 20, 21 all pass, so 20.2 is kept.
            for (i in 0 until cleanEdges.size - window) {
                val span = cleanEdges[i + window] - cleanEdges[i]
                val avg = span.toDouble() / window
                var ok = true

                for (k in 0 until window) {
                    val d = cleanEdges[i + k + 1] - cleanEdges[i + k]
                    if (Math.abs(d - avg) > Math.max(3.5, avg * 0.12)) {
                        ok = false
                        break
                    }
                }

                if (ok && avg > 12) {
                    localSizes.add(avg)
                }
            }

            // groupBy keeps encounter order and maxByOrNull returns the first largest group. On a
            // tie, the earliest rounded size wins, and the row's vote is that group's mean.
            if (localSizes.isNotEmpty()) {
                val best = localSizes
                    .groupBy { it.roundToInt() }
                    .maxByOrNull { it.value.size }

                if (best != null) {
                    votes.add(best.value.average())
                }
            }
        }

        // The same mode-then-mean rule is applied across rows. If no row voted, the elvis operator
        // returns null from the whole method.
        val result = votes
            .groupBy { it.roundToInt() }
            .maxByOrNull { it.value.size }
            ?.value
            ?.average()
            ?: return null

        // Order matters: the centre support check uses the size after long-span refinement, and
        // its strongly-invalid flag can force the multiple test even when the grid is not dense.
        val refined = refineGridSizeBySignals(result, raw)
        val centerGridSupport = centerGridSupport(raw, refined)

        return refineSmallTextureGridSize(
            initialSize = refined,
            raw = raw,
            centerGridIsStronglyInvalid = centerGridSupport.stronglyInvalid
        )
    }

    /**
     * An edge joins the current group when it is within the threshold of the group's last member,
     * so a chained group can span more than the threshold. Each group becomes its integer mean.
     * Example: [10, 20, 40] with a threshold of 15 gives [15, 40]. An empty input returns an empty
     * list.
     */
    private fun mergeCloseEdges(rawEdges: List<Int>, mergeThreshold: Int): List<Int> {
        if (rawEdges.isEmpty()) return emptyList()

        val merged = ArrayList<Int>()
        var i = 0

        while (i < rawEdges.size) {
            val group = mutableListOf(rawEdges[i])

            while (i + 1 < rawEdges.size && rawEdges[i + 1] - group.last() <= mergeThreshold) {
                i++
                group.add(rawEdges[i])
            }

            merged.add(group.sum() / group.size)
            i++
        }

        return merged
    }

    /**
     * value is the span-weighted size, sampleCount is the number of stable estimates (used as a
     * weight), and maxSpan is the longest line span among them.
     */
    private data class LongSpanResult(
        val value: Double,
        val sampleCount: Int,
        val maxSpan: Int
    )

    /**
     * The size changes only when both axes give a long-span result, the two results agree, and
     * their weighted mean stays close to the starting size. Otherwise initialSize is returned
     * unchanged.
     */
    private fun refineGridSizeBySignals(
        initialSize: Double,
        raw: BitmapPixelReader
    ): Double {
        val verticalSignal = buildLineSignal(raw, verticalLines = true)
        val horizontalSignal = buildLineSignal(raw, verticalLines = false)

        val verticalResult = longSpanAxisGridSize(verticalSignal, initialSize)
        val horizontalResult = longSpanAxisGridSize(horizontalSignal, initialSize)

        if (verticalResult == null || horizontalResult == null) return initialSize

        /**
         * Example with an initial size of 20: the agreement tolerance is 0.35. Vertical 20.10 with
         * 30 samples and horizontal 20.20 with 10 samples differ by 0.1, so the weighted mean is
         * 805/40 = 20.125.
         */
        val tolerance = max(0.35, initialSize * 0.008)
        if (abs(verticalResult.value - horizontalResult.value) > tolerance) return initialSize

        val weightedSize =
            (verticalResult.value * verticalResult.sampleCount +
                horizontalResult.value * horizontalResult.sampleCount) /
                (verticalResult.sampleCount + horizontalResult.sampleCount).toDouble()

        /**
         * The change is accepted only within max(0.6, 1.2%) of the start. With 20, the value
         * 20.125 passes.
         */
        if (abs(weightedSize - initialSize) > max(0.6, initialSize * 0.012)) {
            return initialSize
        }

        return weightedSize
    }

    private fun longSpanAxisGridSize(
        signal: DoubleArray,
        initialSize: Double
    ): LongSpanResult? {
        class Candidate(val index: Int, val pos: Double, val strength: Double)

        if (initialSize < 8.0 || signal.isEmpty()) return null

        val coarseAxis = axisScore(signal, initialSize)
        // The window is half-width max(3, min(round(0.32s), floor(0.45s))). A size of 20 gives
        // min(6, 9) = 6, and a size of 8 gives 3.
        val window = max(3, min((initialSize * 0.32).roundToInt(), floor(initialSize * 0.45).toInt()))
        val maxStrength = signal.maxOrNull() ?: return null
        if (maxStrength <= 0.0) return null

        val candidates = ArrayList<Candidate>()
        val allPeaks = ArrayList<Double>()

        // Snap every expected line position to the strongest signal nearby.
        var lineNo = floor((0.0 - coarseAxis.offset) / initialSize).toInt() - 1
        // lineNo starts one line before the first position at or after 0, so no line near the
        // start is missed. Centres below 0 are skipped, and the loop stops at the end of the
        // signal.
        while (true) {
            val center = coarseAxis.offset + lineNo * initialSize
            if (center >= signal.size) break

            if (center >= 0.0) {
                val ci = center.roundToInt()
                var bestStrength = 0.0
                // If every sample in the window is 0, the position stays at the rounded centre
                // with strength 0. The later threshold removes such candidates.
                var bestPos = ci

                for (off in -window..window) {
                    val i = ci + off
                    if (i in signal.indices && signal[i] > bestStrength) {
                        bestStrength = signal[i]
                        bestPos = i
                    }
                }

                allPeaks.add(bestStrength)
                candidates.add(Candidate(lineNo, bestPos.toDouble(), bestStrength))
            }

            lineNo++
        }

        // At least 12 expected lines must fit along the axis, which is roughly 12 cells of length.
        if (candidates.size < 12) return null

        // The threshold is the largest of 8, 28% of the 65th-percentile snapped peak, and 5% of
        // the axis maximum.
        val threshold = max(
            8.0,
            max(percentile(allPeaks, 0.65) * 0.28, maxStrength * 0.05)
        )

        val strongCandidates = candidates.filter { it.strength >= threshold }
        if (strongCandidates.size < 10) return null

        // Keys are line numbers, so a lookup fails, and the pair is skipped, when the end line was
        // weak. Each span therefore measures only between two strong lines.
        val byIndex = strongCandidates.associate { it.index to it.pos }
        val estimates = ArrayList<Pair<Double, Int>>()

        // Measure the size over long spans of lines to average out local jitter.
        for (span in listOf(20, 15, 10, 5)) {
            for (candidate in strongCandidates) {
                val endPos = byIndex[candidate.index + span] ?: continue
                // Example: a start at 105 and an end at 507 over 20 lines give 20.1. This is kept
                // only within max(0.8, 2.5%) of the initial size.
                val estimated = (endPos - candidate.pos) / span.toDouble()

                if (abs(estimated - initialSize) <= max(0.8, initialSize * 0.025)) {
                    estimates.add(estimated to span)
                }
            }
        }

        if (estimates.size < 8) return null

        // First the median is taken, then estimates within max(0.35, 0.8%) of it are kept. At
        // least 6 must survive.
        val median = percentile(estimates.map { it.first }, 0.5)
        val stable = estimates.filter {
            abs(it.first - median) <= max(0.35, initialSize * 0.008)
        }

        if (stable.size < 6) return null

        // The weights are the spans, because a long span divides the snapping error by more lines.
        // Example: (20.1, span 20) and (20.0, span 5) give (402 + 100) / 25 = 20.08.
        val totalSpan = stable.sumOf { it.second }
        val size = stable.sumOf { it.first * it.second.toDouble() } / totalSpan.coerceAtLeast(1)

        return LongSpanResult(
            value = size,
            sampleCount = stable.size,
            maxSpan = stable.maxOf { it.second }
        )
    }

    /**
     * Tries each whole-pixel offset below gridSize and averages the ±2 peak at every line
     * position. The strictly best average wins, so on a tie the earliest offset is kept. line is
     * that average over the axis maximum, capped at 1.
     */
    private fun axisScore(signal: DoubleArray, gridSize: Double): AxisScore {
        // Degenerate input scores zero with offset 0. When fewer than 6 lines fit, the chosen
        // offset is still returned, but with zero scores.
        if (gridSize < 8.0 || signal.isEmpty()) return AxisScore(0.0, 0.0, 0.0)

        val maxSignal = signal.maxOrNull() ?: return AxisScore(0.0, 0.0, 0.0)
        if (maxSignal <= 0.0) return AxisScore(0.0, 0.0, 0.0)

        var bestOffset = 0.0
        var bestAverage = 0.0

        var off = 0.0
        while (off < gridSize) {
            val peaks = ArrayList<Double>()
            var lineNo = 0

            while (true) {
                val pos = off + lineNo * gridSize
                if (pos >= signal.size) break
                peaks.add(peak(signal, pos))
                lineNo++
            }

            if (peaks.isNotEmpty()) {
                val avg = peaks.average()
                if (avg > bestAverage) {
                    bestAverage = avg
                    bestOffset = off
                }
            }

            off += 1.0
        }

        val coarsePeaks = ArrayList<Double>()
        var lineNo = 0

        while (true) {
            val pos = bestOffset + lineNo * gridSize
            if (pos >= signal.size) break
            coarsePeaks.add(peak(signal, pos))
            lineNo++
        }

        if (coarsePeaks.size < 6) return AxisScore(0.0, 0.0, bestOffset)

        // The maximum is clamped to at least 1, so weak signals are not inflated to a full score.
        val line = min(bestAverage / maxSignal.coerceAtLeast(1.0), 1.0)
        var major = 0.0

        // Every fifth line drawn stronger than the rest hints at a major grid.
        for (group in 0 until 5) {
            val major5 = coarsePeaks.filterIndexed { i, _ -> i % 5 == group }
            val minor5 = coarsePeaks.filterIndexed { i, _ -> i % 5 != group }

            // Each residue modulo 5 is tested as the set of major lines. It needs 2 majors and 4
            // minors, so with 6 peaks only residue 0 (indices 0 and 5) qualifies.
            if (major5.size < 2 || minor5.size < 4) continue

            // A ratio of 1.15 maps to 0 and 1.80 maps to 1. For example, a ratio of 1.5 gives
            // 0.35/0.65 ≈ 0.54. The minor mean is clamped to at least 1.
            val ratio = major5.average() / minor5.average().coerceAtLeast(1.0)
            major = max(major, ((ratio - 1.15) / 0.65).coerceIn(0.0, 1.0))
        }

        return AxisScore(line, major, bestOffset)
    }

    /**
     * Returns the maximum within ±radius of the rounded position, ignoring indices outside the
     * array. It returns 0 when none of them are inside.
     */
    private fun peak(signal: DoubleArray, position: Double, radius: Int = 2): Double {
        val c = position.roundToInt()
        var result = 0.0

        for (off in -radius..radius) {
            val i = c + off
            if (i in signal.indices) {
                result = max(result, signal[i])
            }
        }

        return result
    }

    private data class AxisScore(
        val line: Double,
        val major: Double,
        val offset: Double
    )

    /**
     * Hits are sampled lines whose central band has 5 regular gaps near gridSize. Usable lines are
     * those with at least 6 edges.
     */
    private data class CenterGridSupport(
        val verticalHits: Int,
        val verticalUsable: Int,
        val horizontalHits: Int,
        val horizontalUsable: Int,
        val sampleCountPerAxis: Int
    ) {
        /**
         * The rates divide by every sampled line, not only the usable ones.
         */
        val verticalRate: Double
            get() = verticalHits.toDouble() / sampleCountPerAxis.coerceAtLeast(1)

        val horizontalRate: Double
            get() = horizontalHits.toDouble() / sampleCountPerAxis.coerceAtLeast(1)

        val combinedRate: Double
            get() = min(verticalRate, horizontalRate)

        /**
         * True when both axes had at least 12 usable lines but one axis matched the size at most
         * once. In that case edges exist but are spaced differently from the estimate.
         */
        val stronglyInvalid: Boolean
            get() = verticalUsable >= 12 &&
                horizontalUsable >= 12 &&
                min(verticalHits, horizontalHits) <= 1
    }

    /**
     * Builds an edge profile along one axis at a single cross position, averaged over 5
     * neighbouring lines. For horizontal lines the reader is called as (cross, along), so each
     * value compares a pixel with the one above it. Positions 0 and p-1 stay 0.
     */
    private fun buildSingleLineSignal(
        raw: BitmapPixelReader,
        verticalLines: Boolean,
        crossPosition: Int
    ): DoubleArray {
        val p = if (verticalLines) raw.width else raw.height
        val a = if (verticalLines) raw.height else raw.width
        val signal = DoubleArray(p)

        if (p <= 2 || a <= 2) return signal

        val halfK = 2
        val lastAlong = a - 2
        // The cross position and its ±2 neighbours are clamped to 1..a-2, so near a border the
        // same line can be counted more than once.
        val cy = crossPosition.coerceIn(1, lastAlong)

        for (x in 1 until p - 1) {
            var diff = 0.0
            var cnt = 0

            for (dk in -halfK..halfK) {
                val y = (cy + dk).coerceIn(1, lastAlong)

                if (verticalLines) {
                    diff += abs(raw.r(x, y) - raw.r(x - 1, y)) +
                        abs(raw.g(x, y) - raw.g(x - 1, y)) +
                        abs(raw.b(x, y) - raw.b(x - 1, y))
                } else {
                    diff += abs(raw.r(y, x) - raw.r(y, x - 1)) +
                        abs(raw.g(y, x) - raw.g(y, x - 1)) +
                        abs(raw.b(y, x) - raw.b(y, x - 1))
                }

                cnt++
            }

            signal[x] = diff / cnt.coerceAtLeast(1)
        }

        return signal
    }

    /**
     * Samples lines evenly in the middle 60% of the cross axis and detects edges in the middle 60%
     * of the primary axis, using the same rules as calculateGridSize. Returns a pair of (hits,
     * usable).
     */
    private fun axisSupport(
        raw: BitmapPixelReader,
        gridSize: Double,
        sampleCount: Int,
        vertical: Boolean
    ): Pair<Int, Int> {
        val p = if (vertical) raw.width else raw.height
        val a = if (vertical) raw.height else raw.width

        // Images of 20 pixels or less, or sizes of 12 or less, return (0, 0). Matching windows
        // need a mean above 12 in calculateGridSize as well.
        if (p <= 20 || a <= 20 || gridSize <= 12.0) return 0 to 0

        val startPrimary = max(5, (p * 0.20).toInt())
        val endPrimary = min(p - 5, (p * 0.80).toInt())
        val startCross = max(5, (a * 0.20).toInt())
        val endCross = min(a - 5, (a * 0.80).toInt())

        if (endPrimary <= startPrimary || endCross <= startCross) return 0 to 0

        // The 5-gap window mean must lie within max(3.5, 12%) of gridSize, and each gap must also
        // lie within the same fraction of the window mean.
        val offsetTolerance = max(3.5, gridSize * 0.12)
        var hits = 0
        var usable = 0

        for (i in 0 until sampleCount) {
            // Each sample sits at the centre of one of sampleCount equal bands. For a cross range
            // of 200..800 and 15 samples, the first is at 220 and the spacing is 40.
            val cross = (startCross + (i + 0.5) / sampleCount * (endCross - startCross)).roundToInt()
            val signal = buildSingleLineSignal(raw, vertical, cross)

            val edges = ArrayList<Int>()

            // The range is narrowed by 2 so that the ±2 neighbour reads stay inside the band.
            for (x in startPrimary + 2 until endPrimary - 2) {
                val v = signal[x]
                if (v > 30.0 &&
                    v >= signal[x - 1] &&
                    v >= signal[x + 1] &&
                    v >= signal[x - 2] &&
                    v >= signal[x + 2]
                ) {
                    if (edges.isEmpty() || x - edges.last() > 8) {
                        edges.add(x)
                    }
                }
            }

            val clean = mergeCloseEdges(edges, 15)
            // A line with fewer than 6 edges is neither usable nor a hit.
            if (clean.size < 6) continue

            usable++

            val found = (0 until clean.size - 5).any { j ->
                val avg = (clean[j + 5] - clean[j]).toDouble() / 5.0
                abs(avg - gridSize) <= offsetTolerance && (0 until 5).all { k ->
                    abs(clean[j + k + 1] - clean[j + k] - avg) <= max(3.5, avg * 0.12)
                }
            }

            if (found) hits++
        }

        return hits to usable
    }

    private fun centerGridSupport(
        raw: BitmapPixelReader,
        gridSize: Double
    ): CenterGridSupport {
        val sampleCount = 15
        val vertical = axisSupport(raw, gridSize, sampleCount, vertical = true)
        val horizontal = axisSupport(raw, gridSize, sampleCount, vertical = false)

        return CenterGridSupport(
            verticalHits = vertical.first,
            verticalUsable = vertical.second,
            horizontalHits = horizontal.first,
            horizontalUsable = horizontal.second,
            sampleCountPerAxis = sampleCount
        )
    }

    /**
     * Reads several single-line profiles from 22% to 78% of the cross axis and checks the expected
     * line positions between 8% and 92% of the primary axis. Each profile scores 0.45 × the hit
     * rate plus 0.55 × the worst of five chunks, and the profile scores are averaged. Example: 16
     * of 20 lines hit but one chunk has 1 of 4, giving 0.36 + 0.1375 ≈ 0.50.
     */
    private fun periodicContinuityScore(
        raw: BitmapPixelReader,
        gridSize: Double,
        offset: Double,
        verticalLines: Boolean
    ): Double {
        val p = if (verticalLines) raw.width else raw.height
        val a = if (verticalLines) raw.height else raw.width

        if (gridSize < 8.0 || p <= 20 || a <= 20) return 0.0

        val minX = (p * 0.08).toInt()
        val maxX = (p * 0.92).toInt()
        val minY = (a * 0.22).toInt()
        val maxY = (a * 0.78).toInt()
        val stepY = max(1, (a * 0.08).toInt())
        // The peak search radius is at least 2 pixels and about 4% of the size, so a size of 100
        // gives 4.
        val peakWindow = max(2, (gridSize * 0.04).roundToInt())

        val scores = ArrayList<Double>()

        for (y in minY..maxY step stepY) {
            val signal = buildSingleLineSignal(raw, verticalLines, y)
            val values = ArrayList<Double>()

            // Starts at the line at or just below minX. Positions below minX are skipped, and the
            // loop stops past maxX.
            var lineNo = floor((minX - offset) / gridSize).toInt()
            while (true) {
                val pos = offset + lineNo * gridSize
                if (pos > maxX) break

                if (pos >= minX) {
                    values.add(peak(signal, pos, peakWindow))
                }

                lineNo++
            }

            // Profiles with fewer than 6 lines are ignored, and the result is 0 when none qualify.
            if (values.size < 6) continue

            val sorted = values.sorted()
            // A line hits when its peak reaches the larger of 35 and 45% of the 80th-percentile
            // value. With 20 values, that is sorted index 15.
            val threshold = max(35.0, sorted[((sorted.size - 1) * 0.80).toInt()] * 0.45)
            val hits = values.map { if (it >= threshold) 1 else 0 }
            val rate = hits.sum().toDouble() / hits.size.toDouble()

            // The weakest fifth of the line decides how continuous the grid is.
            val chunks = ArrayList<Double>()
            val chunkCount = 5

            for (i in 0 until chunkCount) {
                // Integer division splits the hits into near-equal runs. With 12 hits the runs are
                // [0,2), [2,4), [4,7), [7,9), [9,12).
                val start = i * hits.size / chunkCount
                val end = (i + 1) * hits.size / chunkCount
                if (end <= start) continue

                chunks.add(hits.subList(start, end).sum().toDouble() / (end - start))
            }

            val worstChunk = chunks.minOrNull() ?: 0.0
            scores.add(rate * 0.45 + worstChunk * 0.55)
        }

        return if (scores.isEmpty()) 0.0 else scores.average()
    }

    /**
     * Example: a line score of 0.5, a major score of 0.3 and a continuity of 0.6 give a total of
     * 0.5 + 0.36 + 0.36 = 1.22.
     */
    private data class GridCandidateScore(
        val gridSize: Double,
        val lineScore: Double,
        val minAxisLineScore: Double,
        val majorLineScore: Double,
        val continuityScore: Double
    ) {
        val total: Double
            get() = lineScore + majorLineScore * 1.2 + continuityScore * 0.6
    }

    /**
     * Measures whether lines at initialSize spacing appear between the lines of a coarser
     * candidate, which favours keeping the fine size. The result is 0.65 × the share of fine peaks
     * reaching the contrast threshold plus 0.35 × the capped strength ratio.
     */
    private fun subdivisionEvidence(
        signal: DoubleArray,
        initialSize: Double,
        candidateSize: Double,
        candidateOffset: Double
    ): Double {
        // step is the rounded multiple. Anything below 2, or further than max(2, 12%) from an
        // exact multiple, scores 0. Example: 5 and 15 give step 3, with fine lines at +5 and +10.
        val step = (candidateSize / initialSize.coerceAtLeast(1.0)).roundToInt()

        if (step < 2 || abs(candidateSize - step * initialSize) > max(2.0, initialSize * 0.12)) {
            return 0.0
        }

        val peakWindow = max(2, (initialSize * 0.06).roundToInt())
        val coarsePeaks = ArrayList<Double>()
        val fineExtraPeaks = ArrayList<Double>()

        // Peaks on the candidate lines and on the finer lines lying between them.
        var lineNo = floor((0.0 - candidateOffset) / candidateSize).toInt()

        // Starting at or below 0 lets a coarse line left of the signal still contribute the fine
        // lines that follow it.
        while (true) {
            val center = candidateOffset + lineNo * candidateSize
            if (center >= signal.size) break

            if (center >= 0.0) {
                coarsePeaks.add(peak(signal, center, peakWindow))
            }

            for (i in 1 until step) {
                val fineCenter = center + i * initialSize
                if (fineCenter >= 0.0 && fineCenter < signal.size) {
                    fineExtraPeaks.add(peak(signal, fineCenter, peakWindow))
                }
            }

            lineNo++
        }

        // At least 4 coarse peaks and 3 × step fine peaks are required.
        if (coarsePeaks.size < 4 || fineExtraPeaks.size < step * 3) return 0.0

        // The reference is the 65th-percentile coarse peak, at least 1. A fine peak counts when it
        // reaches 22% of that, but never less than 8.
        val coarseReference = max(percentile(coarsePeaks, 0.65), 1.0)
        val contrastThreshold = max(coarseReference * 0.22, 8.0)

        val hitRate = fineExtraPeaks.count { it >= contrastThreshold }.toDouble() /
            fineExtraPeaks.size.toDouble()

        // The ratio of the 55th-percentile fine peak to the reference, capped at 1.
        val strengthScore = min(percentile(fineExtraPeaks, 0.55) / coarseReference, 1.0)

        return hitRate * 0.65 + strengthScore * 0.35
    }

    /**
     * Only dense grids (more than 110 cells along the long side) or strongly invalid centre
     * support are examined. Example: a long side of 2200 with size 16 gives 137.5 cells, so the
     * test runs. Multiples 2 to 6 then compete against the initial score.
     */
    private fun refineSmallTextureGridSize(
        initialSize: Double,
        raw: BitmapPixelReader,
        centerGridIsStronglyInvalid: Boolean
    ): Double {
        val longSide = max(raw.width, raw.height).toDouble()
        val estimatedDivisions = longSide / initialSize.coerceAtLeast(1.0)

        // Example: a long side of 1000 with size 20 gives 50 divisions, so the initial size is
        // returned unless the centre support was strongly invalid.
        if (estimatedDivisions <= 110.0 && !centerGridIsStronglyInvalid) return initialSize

        val verticalSignal = buildLineSignal(raw, verticalLines = true)
        val horizontalSignal = buildLineSignal(raw, verticalLines = false)

        // candidateScore is null when fewer than 8 cells fit per side. An all-zero score is then
        // used, which any eligible candidate with a positive total beats.
        val initialScore = candidateScore(
            raw = raw,
            verticalSignal = verticalSignal,
            horizontalSignal = horizontalSignal,
            gridSize = initialSize
        ) ?: GridCandidateScore(
            gridSize = initialSize,
            lineScore = 0.0,
            minAxisLineScore = 0.0,
            majorLineScore = 0.0,
            continuityScore = 0.0
        )

        // A size whose lines are already continuous and reasonably strong on both axes is kept
        // without testing multiples.
        if (
            initialScore.continuityScore >= 0.46 &&
            initialScore.lineScore >= 0.38 &&
            initialScore.minAxisLineScore >= 0.28
        ) {
            return initialSize
        }

        var bestCandidate = initialScore

        // Candidates that fit fewer than 8 cells per side are skipped.
        for (factor in 2..6) {
            val candidateSize = initialSize * factor

            val candidate = candidateScore(
                raw = raw,
                verticalSignal = verticalSignal,
                horizontalSignal = horizontalSignal,
                gridSize = candidateSize
            ) ?: continue

            val verticalAxisScore = axisScore(verticalSignal, candidateSize)
            val horizontalAxisScore = axisScore(horizontalSignal, candidateSize)

            val subdivision = (
                subdivisionEvidence(
                    signal = verticalSignal,
                    initialSize = initialSize,
                    candidateSize = candidateSize,
                    candidateOffset = verticalAxisScore.offset
                ) + subdivisionEvidence(
                    signal = horizontalSignal,
                    initialSize = initialSize,
                    candidateSize = candidateSize,
                    candidateOffset = horizontalAxisScore.offset
                )
            ) / 2.0

            // Evidence at or above 0.42 means the fine lines are real. The multiple is then
            // dropped unless it clearly improves on the initial score.
            val strongSubdivision = subdivision >= 0.42

            // A multiple is eligible in three ways: through major lines with at least 60% of the
            // initial line score, through strong lines on both axes plus some continuity, or
            // through good continuity with strong average lines.
            val eligible =
                (candidate.majorLineScore >= 0.22 && candidate.lineScore >= initialScore.lineScore * 0.60) ||
                    (candidate.lineScore >= 0.72 &&
                        candidate.minAxisLineScore >= 0.62 &&
                        candidate.continuityScore >= 0.35) ||
                    (candidate.continuityScore >= 0.40 && candidate.lineScore >= 0.65)

            // Besides strong lines on both axes, this requires a line score at least 0.20 above
            // the initial one and a continuity at least 0.10 above it.
            val allowStrongSubdivision =
                candidate.lineScore >= 0.72 &&
                    candidate.minAxisLineScore >= 0.62 &&
                    candidate.continuityScore >= 0.35 &&
                    candidate.lineScore >= initialScore.lineScore + 0.20 &&
                    candidate.continuityScore >= initialScore.continuityScore + 0.10

            if (strongSubdivision && !allowStrongSubdivision) continue

            // The comparison is strict, so on equal totals the smaller factor, or the initial
            // size, is kept.
            if (eligible && candidate.total > bestCandidate.total) {
                bestCandidate = candidate
            }
        }

        return bestCandidate.gridSize
    }

    /**
     * Scores one size by both axes' line and major scores at their best offsets and by continuity
     * at those same offsets.
     */
    private fun candidateScore(
        raw: BitmapPixelReader,
        verticalSignal: DoubleArray,
        horizontalSignal: DoubleArray,
        gridSize: Double
    ): GridCandidateScore? {
        // Example: a width of 1000 with size 130 fits 7.7 cells, so null is returned.
        if (raw.width / gridSize < 8.0 || raw.height / gridSize < 8.0) return null

        val verticalAxis = axisScore(verticalSignal, gridSize)
        val horizontalAxis = axisScore(horizontalSignal, gridSize)

        val verticalContinuity = periodicContinuityScore(
            raw = raw,
            gridSize = gridSize,
            offset = verticalAxis.offset,
            verticalLines = true
        )

        val horizontalContinuity = periodicContinuityScore(
            raw = raw,
            gridSize = gridSize,
            offset = horizontalAxis.offset,
            verticalLines = false
        )

        return GridCandidateScore(
            gridSize = gridSize,
            lineScore = (verticalAxis.line + horizontalAxis.line) / 2.0,
            minAxisLineScore = min(verticalAxis.line, horizontalAxis.line),
            majorLineScore = (verticalAxis.major + horizontalAxis.major) / 2.0,
            continuityScore = (verticalContinuity + horizontalContinuity) / 2.0
        )
    }

    /**
     * Enumerates grid line indices around the origin and measures, at mid-cell, what share of the
     * crossing lines show an edge. It keeps the outermost adequately covered band and trims runs
     * of weak rows and columns, undoing a trim that removes too much. It then drops up to two
     * coordinate-like rows or columns per side and returns the area in clipped pixel coordinates,
     * or null.
     */
    fun detectPatternRect(bitmap: Bitmap, grid: GridData): PatternRect? {
        val raw = BitmapPixelReader(bitmap)
        val width = bitmap.width
        val height = bitmap.height
        val gridSize = grid.gridSize

        if (gridSize <= 2.0 || width <= 4 || height <= 4) return null

        val originX = grid.confirmedX
        val originY = grid.confirmedY

        // Example: with originX 37.5, size 20 and width 200, the column indices run from
        // floor(-1.875) = -2 to ceil(8.125) = 9.
        val minColIndex = floor((0.0 - originX) / gridSize).toInt()
        val maxColIndex = ceil((width - originX) / gridSize).toInt()
        val minRowIndex = floor((0.0 - originY) / gridSize).toInt()
        val maxRowIndex = ceil((height - originY) / gridSize).toInt()

        if (maxColIndex <= minColIndex || maxRowIndex <= minRowIndex) return null

        // Line positions below 1 are dropped, so hHit can always read the pixel to the left.
        val colXs = (minColIndex..maxColIndex)
            .map { (originX + it * gridSize).roundToInt() }
            .filter { it in 1 until width }

        val rowYs = (minRowIndex..maxRowIndex)
            .map { (originY + it * gridSize).roundToInt() }
            .filter { it in 1 until height }

        if (colXs.size < 4 || rowYs.size < 4) return null

        // The summed absolute RGB change from the left neighbour, or from the pixel above in vHit.
        // Coordinates outside the image give 0.
        fun hHit(x: Int, y: Int): Int {
            if (x !in 1 until width || y !in 0 until height) return 0
            val dr = abs(raw.r(x, y) - raw.r(x - 1, y))
            val dg = abs(raw.g(x, y) - raw.g(x - 1, y))
            val db = abs(raw.b(x, y) - raw.b(x - 1, y))
            return dr + dg + db
        }

        fun vHit(x: Int, y: Int): Int {
            if (y !in 1 until height || x !in 0 until width) return 0
            val dr = abs(raw.r(x, y) - raw.r(x, y - 1))
            val dg = abs(raw.g(x, y) - raw.g(x, y - 1))
            val db = abs(raw.b(x, y) - raw.b(x, y - 1))
            return dr + dg + db
        }

        // Share of column lines crossing the middle of each row.
        val rowCoverage = (minRowIndex..maxRowIndex).map { row ->
            val y = (originY + (row + 0.5) * gridSize).roundToInt()
            // A row centre outside the image scores 0, keeping the list aligned with
            // minRowIndex..maxRowIndex. A column line counts when any of the three pixels around
            // it changes by more than 18.
            if (y !in 0 until height) return@map 0.0

            val hit = colXs.count { x ->
                var localMax = 0
                for (dx in -1..1) {
                    localMax = max(localMax, hHit(x + dx, y))
                }
                localMax > 18
            }

            hit.toDouble() / colXs.size
        }

        // Share of row lines crossing the middle of each column.
        val colCoverage = (minColIndex..maxColIndex).map { col ->
            val x = (originX + (col + 0.5) * gridSize).roundToInt()
            // The same rule applies along columns, keeping the list aligned with
            // minColIndex..maxColIndex.
            if (x !in 0 until width) return@map 0.0

            val hit = rowYs.count { y ->
                var localMax = 0
                for (dy in -1..1) {
                    localMax = max(localMax, vHit(x, y + dy))
                }
                localMax > 18
            }

            hit.toDouble() / rowYs.size
        }

        // Returns the first and last list positions that have enough coverage nearby, or null when
        // every value is 0.
        fun outerShrinkBlock(values: List<Double>): Pair<Int, Int>? {
            if (values.isEmpty()) return null

            val maxV = values.maxOrNull() ?: return null
            if (maxV <= 0.0) return null

            // Example: a maximum of 0.9 gives strong = 0.09 and weak = 0.0495. The floors 0.035
            // and 0.018 apply when coverage is low everywhere.
            val strong = max(maxV * 0.10, 0.035)
            val weak = max(strong * 0.55, 0.018)

            // An index passes when any value within ±2 reaches strong, or when at least two reach
            // weak, so one isolated weak value is not enough.
            fun has(i: Int): Boolean {
                val left = max(0, i - 2)
                val right = min(values.lastIndex, i + 2)
                return (left..right).any { values[it] >= strong } || (left..right).count { values[it] >= weak } >= 2
            }

            val left = values.indices.firstOrNull { has(it) } ?: return null
            val right = values.indices.reversed().firstOrNull { has(it) } ?: return null

            return if (left <= right) left to right else null
        }

        // ✅ score ngang của toàn bộ row trong vùng cột cố định
        fun fullGridRowCoverage(
            r0: Int,
            c0: Int,
            c1: Int
        ): Double {
            // Uses columns c0 to c1+1, so the right border of column c1 is included. Samples at
            // 35%, 50% and 65% of the row height.
            val cols = (c0..c1 + 1)
                .map { (originX + it * gridSize).roundToInt() }
                .filter { it in 1 until width }

            if (cols.size < 4) return 0.0

            val rate = listOf(0.35, 0.50, 0.65).mapNotNull { t ->
                val y = (originY + (r0 + t) * gridSize).roundToInt()
                if (y !in 0 until height) return@mapNotNull null

                val hit = cols.count { x ->
                    var localMax = 0
                    for (dx in -1..1) {
                        localMax = max(localMax, hHit(x + dx, y))
                    }
                    localMax > 18
                }

                hit.toDouble() / cols.size
            }.sorted()

            // Returns the median of the available rates. With two rates the upper one is used, and
            // with none the result is 0.
            return rate.getOrNull(rate.size / 2) ?: 0.0
        }

        // ✅ score dọc của toàn bộ col trong vùng row cố định
        fun fullGridColCoverage(
            r0: Int,
            r1: Int,
            c0: Int
        ): Double {
            // The vertical counterpart: rows r0 to r1+1, sampled at three fractions of column c0's
            // width.
            val rows = (r0..r1 + 1)
                .map { (originY + it * gridSize).roundToInt() }
                .filter { it in 1 until height }

            if (rows.size < 4) return 0.0

            val rate = listOf(0.35, 0.50, 0.65).mapNotNull { t ->
                val x = (originX + (c0 + t) * gridSize).roundToInt()
                if (x !in 0 until width) return@mapNotNull null

                val hit = rows.count { y ->
                    var localMax = 0
                    for (dy in -1..1) {
                        localMax = max(localMax, vHit(x, y + dy))
                    }
                    localMax > 18
                }

                hit.toDouble() / rows.size
            }.sorted()

            return rate.getOrNull(rate.size / 2) ?: 0.0
        }

        // True only when all count rows from r0 fall below min. It is false when fewer than count
        // rows remain before r1.
        fun missingRows(count: Int, min: Double, c0: Int, c1: Int, r0: Int, r1: Int): Boolean {
            if (r0 + count - 1 > r1) return false
            return (r0 until r0 + count).all { r ->
                fullGridRowCoverage(r, c0, c1) < min
            }
        }

        fun missingCols(count: Int, min: Double, r0: Int, r1: Int, c0: Int, c1: Int): Boolean {
            if (c0 + count - 1 > c1) return false
            return (c0 until c0 + count).all { c ->
                fullGridColCoverage(r0, r1, c) < min
            }
        }

        // outerShrinkBlock returns list positions, so adding the minimum index turns them into
        // grid indices.
        var r0 = outerShrinkBlock(rowCoverage)?.first?.plus(minRowIndex) ?: return null
        var r1 = outerShrinkBlock(rowCoverage)?.second?.plus(minRowIndex) ?: return null
        var c0 = outerShrinkBlock(colCoverage)?.first?.plus(minColIndex) ?: return null
        var c1 = outerShrinkBlock(colCoverage)?.second?.plus(minColIndex) ?: return null

        // These bounds are kept so that an excessive trim can be undone afterwards.
        val beforeRows0 = r0
        val beforeRows1 = r1
        val beforeCols0 = c0
        val beforeCols1 = c1

        // ================= FIX DƯ HÀNG / CỘT TRONG =================

        fun reasonableShrink(a0: Int, a1: Int, b0: Int, b1: Int): Boolean {
            // Example: from 20 rows, at least max(8, ceil(11)) = 11 must remain. Ranges shorter
            // than 8 accept any trim.
            val beforeLen = a1 - a0 + 1
            val afterLen = b1 - b0 + 1

            if (beforeLen <= 0 || afterLen <= 0) return false

            if (beforeLen < 8) return true

            // Cho phép loại vài hàng/cột biên, nhưng không được cắt mất quá nửa rect.
            return afterLen >= max(8, ceil(beforeLen * 0.55).toInt())
        }

        // Removes one top row per step while it and the next two are all below 0.30. Example: rows
        // 0–3 weak and row 4 good stops at r0 = 2, leaving two weak rows.
        while (missingRows(3, 0.30, c0, c1, r0, r1)) {
            r0++
        }

        // The bottom is trimmed using rows r1-2..r1. The r1-2 ≥ r0 guard keeps at least three
        // rows.
        while (r1 - 2 >= r0 && missingRows(3, 0.30, c0, c1, r1 - 2, r1)) {
            r1--
        }

        val afterRows0 = r0
        val afterRows1 = r1

        // Columns are trimmed against the already trimmed row range, while the row trim used the
        // untrimmed columns.
        while (missingCols(3, 0.30, r0, r1, c0, c1)) {
            c0++
        }

        while (c1 - 2 >= c0 && missingCols(3, 0.30, r0, r1, c1 - 2, c1)) {
            c1--
        }

        // Rows are checked against the snapshot taken after row trimming. Columns are checked
        // against their current values.
        if (!reasonableShrink(beforeRows0, beforeRows1, afterRows0, afterRows1)) {
            r0 = beforeRows0
            r1 = beforeRows1
        }

        if (!reasonableShrink(beforeCols0, beforeCols1, c0, c1)) {
            c0 = beforeCols0
            c1 = beforeCols1
        }

        // ================= COORDINATE AXIS GUARD =================

        fun looksLikeCoordinateCell(row: Int, col: Int): Boolean {
            // Takes the cell bounds from grid indices and clips them to the image. Cells narrower
            // than 4 pixels after clipping are never flagged.
            val x0 = (originX + col * gridSize).roundToInt()
            val y0 = (originY + row * gridSize).roundToInt()
            val x1 = (originX + (col + 1) * gridSize).roundToInt()
            val y1 = (originY + (row + 1) * gridSize).roundToInt()

            val left = max(0, min(width - 1, min(x0, x1)))
            val top = max(0, min(height - 1, min(y0, y1)))
            val right = max(0, min(width, max(x0, x1)))
            val bottom = max(0, min(height, max(y0, y1)))

            if (right - left < 4 || bottom - top < 4) return false

            // Samples an inner area inset by 16% of the size on a grid of about size/9. Example:
            // size 25 gives an inset of 4 and a step of 3.
            val inset = max(1, (gridSize * 0.16).roundToInt())
            val sl = min(right - 1, left + inset)
            val st = min(bottom - 1, top + inset)
            val sr = max(sl + 1, right - inset)
            val sb = max(st + 1, bottom - inset)

            var total = 0
            var bright = 0
            var gray = 0
            var unstable = 0

            val step = max(1, (gridSize / 9.0).roundToInt())

            var y = st
            while (y < sb) {
                var x = sl
                while (x < sr) {
                    val r = raw.r(x, y)
                    val g = raw.g(x, y)
                    val b = raw.b(x, y)
                    val gray255 = (r + g + b) / 3
                    val spread = max(r, max(g, b)) - min(r, min(g, b))

                    // Counts bright low-spread pixels, dark pixels, and unstable pixels (strongly
                    // coloured or darker), each out of the sampled total.
                    total++

                    if (gray255 >= 170 && spread <= 48) bright++
                    if (gray255 <= 105) gray++
                    if (spread >= 58 || gray255 <= 130) unstable++

                    x += step
                }
                y += step
            }

            // Fewer than 8 samples never counts as a coordinate cell.
            if (total < 8) return false

            val brightRate = bright.toDouble() / total
            val grayRate = gray.toDouble() / total
            val unstableRate = unstable.toDouble() / total

            // A cell matches when it is mostly bright and neutral, holds a small but non-zero
            // share of dark pixels, and has few unstable ones.
            return brightRate >= 0.58 &&
                grayRate >= 0.015 &&
                grayRate <= 0.28 &&
                unstableRate <= 0.34
        }

        // The share of matching cells in a row between sc and ec. The result is 0 when fewer than
        // 6 cells are checked.
        fun coordinateAxisRowScore(rowIndex: Int, sc: Int, ec: Int): Double {
            if (ec < sc) return 0.0

            val count = ec - sc + 1
            if (count < 6) return 0.0

            var hit = 0
            for (c in sc..ec) {
                if (looksLikeCoordinateCell(rowIndex, c)) hit++
            }

            return hit.toDouble() / count
        }

        fun coordinateAxisColScore(colIndex: Int, sr: Int, er: Int): Double {
            if (er < sr) return 0.0

            val count = er - sr + 1
            if (count < 6) return 0.0

            var hit = 0
            for (r in sr..er) {
                if (looksLikeCoordinateCell(r, colIndex)) hit++
            }

            return hit.toDouble() / count
        }

        // Each side drops at most two rows or columns, only while more than 8 remain and at least
        // 70% of the cells match. The rows go first, so the column scores use the trimmed rows.
        var guardRow0 = r0
        var guardRow1 = r1
        var guardCol0 = c0
        var guardCol1 = c1

        var removed = 0
        while (removed < 2 && guardRow1 - guardRow0 + 1 > 8 && coordinateAxisRowScore(guardRow0, guardCol0, guardCol1) >= 0.70) {
            guardRow0++
            removed++
        }

        removed = 0
        while (removed < 2 && guardRow1 - guardRow0 + 1 > 8 && coordinateAxisRowScore(guardRow1, guardCol0, guardCol1) >= 0.70) {
            guardRow1--
            removed++
        }

        removed = 0
        while (removed < 2 && guardCol1 - guardCol0 + 1 > 8 && coordinateAxisColScore(guardCol0, guardRow0, guardRow1) >= 0.70) {
            guardCol0++
            removed++
        }

        removed = 0
        while (removed < 2 && guardCol1 - guardCol0 + 1 > 8 && coordinateAxisColScore(guardCol1, guardRow0, guardRow1) >= 0.70) {
            guardCol1--
            removed++
        }

        // The right and bottom edges use index + 1, because they are the far borders of the last
        // cell. Every edge is clipped to the image.
        val left = max(0.0, originX + guardCol0 * gridSize)
        val top = max(0.0, originY + guardRow0 * gridSize)
        val right = min(width.toDouble(), originX + (guardCol1 + 1) * gridSize)
        val bottom = min(height.toDouble(), originY + (guardRow1 + 1) * gridSize)

        if (right <= left || bottom <= top) return null

        return PatternRect(left, top, right, bottom)
    }

    /**
     * Sweeps offsets below gridSize in half-pixel steps, summing the ±1 maximum at each rounded
     * line position. The first best offset is kept. Sums rather than averages are used, so an
     * offset that fits one more line also adds that line's peak.
     */
    private fun findBestLineGlobal(bitmap: Bitmap, gridSize: Double, verticalLines: Boolean): Double? {
        val raw = BitmapPixelReader(bitmap)
        val signal = buildLineSignal(raw, verticalLines, desiredSampleCount = 60)
        val len = signal.size

        // An axis shorter than 20 pixels gives null, and getGridData then returns null as well.
        if (len < 20) return null

        var bestOffset = 0.0
        var bestRateSum = 0.0

        var off = 0.0
        while (off < gridSize) {
            var rateSum = 0.0
            var gridLine = 0

            while (true) {
                val p = (off + gridLine * gridSize).roundToInt()
                if (p >= len) break

                var peak = 0.0
                for (k in -1..1) {
                    val idx = p + k
                    if (idx in signal.indices) peak = max(peak, signal[idx])
                }

                rateSum += peak
                gridLine++
            }

            if (rateSum > bestRateSum) {
                bestRateSum = rateSum
                bestOffset = off
            }

            off += 0.5
        }

        // Pick the grid line closest to the middle of the image.
        val center = len * 0.5
        // Example: a length of 1000, size 20 and offset 7.5 give k = round(24.625) = 25, returning
        // 507.5.
        val k = ((center - bestOffset) / gridSize).roundToInt()
        return bestOffset + k * gridSize
    }

    /**
     * Accumulates edges over cross lines in the middle 60%. Each change above 30 adds the change
     * capped at 50, so a value grows with the number of lines crossing there.
     */
    private fun buildLineSignal(
        raw: BitmapPixelReader,
        verticalLines: Boolean,
        desiredSampleCount: Int = 80
    ): DoubleArray {
        val p = if (verticalLines) raw.width else raw.height
        val a = if (verticalLines) raw.height else raw.width
        val signal = DoubleArray(p)

        val startCross = (a / 5)
        val endCross = (a * 4 / 5)
        // Example: a height of 1000 with 80 samples gives 600/80 = 7 in integer maths, so 86 lines
        // from 200 to 795.
        val crossStep = max(1, a * 6 / 10 / desiredSampleCount)

        for (y in startCross until endCross step crossStep) {
            for (x in 1 until p - 1) {
                // For horizontal lines, x runs along the height and each pixel is compared with
                // the one above it.
                val py = if (verticalLines) y else x
                val px = if (verticalLines) x else y
                val pxp = if (verticalLines) px - 1 else px
                val pyp = if (verticalLines) py else py - 1

                val diff = abs(raw.r(px, py) - raw.r(pxp, pyp)) +
                    abs(raw.g(px, py) - raw.g(pxp, pyp)) +
                    abs(raw.b(px, py) - raw.b(pxp, pyp))

                // Changes of 30 or less add nothing. The cap stops one high-contrast crossing from
                // outweighing many moderate ones.
                if (diff > 30) signal[x] += min(diff, 50).toDouble()
            }
        }

        return signal
    }

    /**
     * For each period in the range, finds the phase with the largest share of positions whose ±1
     * maximum reaches the threshold. Periods near double the current best are scaled by 0.92.
     * Returns null when no period scores at least 0.28.
     */
    private fun estimatePeriod(signal: DoubleArray, minPeriod: Int, maxPeriod: Int): Double? {
        if (signal.isEmpty() || maxPeriod <= minPeriod) return null

        fun safeValue(i: Int): Double {
            if (i < 0 || i >= signal.size) return 0.0
            return signal[i]
        }

        val positive = ArrayList<Double>()
        for (v in signal) {
            if (v > 0.0) positive.add(v)
        }

        // The threshold is 45% of the 86th percentile of the positive values. With no positive
        // values it is 0, and null is returned.
        val peakTh = percentile(positive, 0.86) * 0.45
        if (peakTh <= 0.0) return null

        var bestScore = 0.0
        var bestPeriod = 0

        for (period in minPeriod..maxPeriod) {
            // Phases advance in steps of period/18, at least 1, so a period of 40 is tried every 2
            // pixels.
            val phaseStep = max(1, period / 18)
            var bestPhase = 0.0

            var phase = 0
            while (phase < period) {
                var hit = 0
                var total = 0

                var pos = phase
                while (pos < signal.size) {
                    total++
                    val s = maxOf(safeValue(pos - 1), safeValue(pos), safeValue(pos + 1))
                    if (s >= peakTh) hit++
                    pos += period
                }

                // A phase needs at least 6 positions before its rate counts.
                if (total >= 6) {
                    val r = hit.toDouble() / total.toDouble()
                    if (r > bestPhase) bestPhase = r
                }

                phase += phaseStep
            }

            // Slightly penalize a period that is about double the best one so far.
            val half = bestPeriod > 0 && abs(period - bestPeriod * 2) <= 2
            val candidateScore = bestPhase * if (half) 0.92 else 1.0

            if (candidateScore > bestScore) {
                bestScore = candidateScore
                bestPeriod = period
            }
        }

        if (bestPeriod <= 0 || bestScore < 0.28) return null
        return bestPeriod.toDouble()
    }

    /**
     * Takes the element at the truncated rank (n-1) × fraction of the sorted values. For 10 values
     * and 0.65 that is index 5. An empty list gives 0.
     */
    private fun percentile(values: List<Double>, fraction: Double): Double {
        if (values.isEmpty()) return 0.0

        val sorted = values.sorted()
        val idx = ((sorted.size - 1) * fraction.coerceIn(0.0, 1.0)).toInt()

        return sorted[idx.coerceIn(0, sorted.lastIndex)]
    }
}
