/*
 * Stores OCR scan results as JSON files in the app's files directory, with one file per key named
 * by the key's SHA-256 hex. get returns one shared instance and creates the directory once. load,
 * save and remove all reach the file through fileFor. load rebuilds the result only when the
 * stored schema version matches. Failures are swallowed: load returns null, and save and remove
 * fail without effect.
 */
package com.zenbedor.perler.ui.perler

import android.content.Context
import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/// 识别结果磁盘缓存：每个 key 一个文件 filesDir/recognition_cache/<sha256(key)>.json。
/// 缓存未命中、版本不符或解析失败一律返回 null。
class RecognitionCache private constructor(private val dir: File) {

    /**
     * The early returns exit load with null. Malformed JSON or a missing required field also
     * becomes null through runCatching, so a corrupt file looks the same as a miss.
     */
    fun load(key: String): OCRScanResult? = runCatching {
        val file = fileFor(key)
        if (!file.exists()) return null
        val root = JSONObject(file.readText())
        // A file with any other version, or with no version field, counts as a miss. It stays on
        // disk until a save with the same key overwrites it.
        if (root.optInt("schemaVersion", -1) != CURRENT_SCHEMA_VERSION) return null
        val g = root.getJSONObject("grid")
        val grid = GridData(g.getDouble("gridSize"), g.getDouble("confirmedX"), g.getDouble("confirmedY"))
        // A missing patternRect gives null, but a present rect that lacks any edge throws and
        // fails the whole load.
        val pr = root.optJSONObject("patternRect")?.let {
            PatternRect(it.getDouble("left"), it.getDouble("top"), it.getDouble("right"), it.getDouble("bottom"))
        }
        OCRScanResult(
            buckets = toBuckets(root.getJSONArray("buckets")),
            unclassified = toCells(root.optJSONArray("unclassified")),
            grid = grid,
            patternRect = pr,
            gridOffsetStepsX = root.optInt("gridOffsetStepsX", 0),
            gridOffsetStepsY = root.optInt("gridOffsetStepsY", 0),
        )
    }.getOrNull()

    /**
     * Write errors are discarded, so a failed save only shows up as a later miss.
     */
    fun save(key: String, result: OCRScanResult) {
        runCatching {
            val root = JSONObject()
                .put("schemaVersion", CURRENT_SCHEMA_VERSION)
                .put("grid", JSONObject()
                    .put("gridSize", result.grid.gridSize)
                    .put("confirmedX", result.grid.confirmedX)
                    .put("confirmedY", result.grid.confirmedY))
                .put("buckets", JSONArray(result.buckets.map { it.toJson() }))
                .put("unclassified", JSONArray(result.unclassified.map { it.toJson() }))
                .put("gridOffsetStepsX", result.gridOffsetStepsX)
                .put("gridOffsetStepsY", result.gridOffsetStepsY)
            result.patternRect?.let {
                root.put("patternRect", JSONObject()
                    .put("left", it.left).put("top", it.top).put("right", it.right).put("bottom", it.bottom))
            }
            fileFor(key).writeText(root.toString())
        }
    }

    fun remove(key: String) {
        runCatching { fileFor(key).delete() }
    }

    private fun fileFor(key: String) = File(dir, "${sha(key)}.json")

    private fun OCRBeadCell.toJson() = JSONObject()
        .put("x", x).put("y", y).put("label", label).put("color", color).put("isConfident", isConfident)

    private fun OCRColorBucket.toJson() = JSONObject()
        .put("id", id).put("label", label).put("representativeColor", representativeColor)
        .put("anchorX", anchorX).put("anchorY", anchorY)
        .put("cells", JSONArray(cells.map { it.toJson() }))

    /**
     * Entries that are not objects are skipped. A bucket missing label, representativeColor or
     * cells throws and fails the load, while id and the anchors fall back to defaults.
     */
    private fun toBuckets(arr: JSONArray): List<OCRColorBucket> = (0 until arr.length()).mapNotNull { i ->
        val o = arr.optJSONObject(i) ?: return@mapNotNull null
        OCRColorBucket(
            id = o.optString("id"),
            label = o.getString("label"),
            representativeColor = o.getInt("representativeColor"),
            cells = toCells(o.getJSONArray("cells")),
            anchorX = o.optInt("anchorX", 0),
            anchorY = o.optInt("anchorY", 0),
        )
    }

    private fun toCells(arr: JSONArray?): List<OCRBeadCell> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            OCRBeadCell(o.getInt("x"), o.getInt("y"), o.getString("label"), o.getInt("color"), o.optBoolean("isConfident", false))
        }
    }

    private fun sha(s: String): String {
        val d = MessageDigest.getInstance("SHA-256").digest(s.toByteArray())
        // The 32 digest bytes become 64 hex characters, so file names have a fixed form whatever
        // characters the key holds.
        return d.joinToString("") { "%02x".format(it) }
    }

    companion object {
        private const val CURRENT_SCHEMA_VERSION = 4

        @Volatile private var instance: RecognitionCache? = null
        /**
         * Double-checked locking: the volatile read skips the lock once the instance is set, and
         * the second check stops two threads from each building one. Only the first caller's
         * context picks the directory.
         */
        fun get(context: Context): RecognitionCache = instance ?: synchronized(this) {
            instance ?: RecognitionCache(File(context.applicationContext.filesDir, "recognition_cache").apply { mkdirs() })
                .also { instance = it }
        }
    }
}
