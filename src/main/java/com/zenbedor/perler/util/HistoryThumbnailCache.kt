package com.zenbedor.perler.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import com.zenbedor.perler.data.LocalStore
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Thumbnails for the history list: a memory cache over a small disk cache in the app's files, so
 * the list shows its images again without refetching them after a restart. Every entry is looked
 * up and stored under normalizeImageSource(source), so "//host/a.png" and "https://host/a.png"
 * share one entry.
 */
object HistoryThumbnailCache {
    // The disk copy is scaled down to this edge; the list only draws small thumbnails.
    private const val MaxEdge = 360
    private const val MaxDiskFiles = 80
    private val memory = object : LruCache<String, Bitmap>(16 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    /** Memory only, so it can be called during composition without touching the disk. */
    fun cached(source: String): Bitmap? = memory.get(normalizeImageSource(source))

    /** Memory, then disk, then the source itself (which stores the result through remember). */
    suspend fun load(context: Context, source: String): Bitmap? {
        val key = normalizeImageSource(source)
        memory.get(key)?.let { return it }
        val fromDisk = withContext(Dispatchers.IO) {
            file(context, key).takeIf { it.isFile }?.let { BitmapFactory.decodeFile(it.path) }
        }
        if (fromDisk != null) {
            memory.put(key, fromDisk)
            return fromDisk
        }
        return loadBitmap(context, key, cacheHistoryThumbnail = true)
    }

    fun remember(context: Context, key: String, bitmap: Bitmap) {
        val normalized = normalizeImageSource(key)
        memory.put(normalized, bitmap)
        // A failed disk write only costs a reload later, so it is not reported.
        runCatching {
            val scale = minOf(1f, MaxEdge.toFloat() / maxOf(bitmap.width, bitmap.height))
            val small = if (scale < 1f) {
                Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt().coerceAtLeast(1), (bitmap.height * scale).toInt().coerceAtLeast(1), true)
            } else bitmap
            file(context, normalized).outputStream().use { small.compress(Bitmap.CompressFormat.PNG, 100, it) }
            trimDisk(context)
        }
    }

    private fun dir(context: Context) = File(context.filesDir, "history_thumbnails").apply { mkdirs() }

    private fun file(context: Context, key: String) = File(dir(context), LocalStore.stableId(key) + ".png")

    // Keeps the disk cache small: the least recently written files go first.
    private fun trimDisk(context: Context) {
        val files = dir(context).listFiles().orEmpty().sortedByDescending { it.lastModified() }
        files.drop(MaxDiskFiles).forEach { it.delete() }
    }
}
