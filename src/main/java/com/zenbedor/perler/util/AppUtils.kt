/*
 * Turns image sources (web URLs, file URIs, content URIs) into bitmaps scaled down to size limits,
 * and builds on that to count the main colors of an image. Every decode runs in two passes: a
 * bounds-only pass reads the size, sampleSizeFor picks a power-of-two reduction, and a second pass
 * decodes the pixels. Remote images are fetched with manual redirect handling and host-specific
 * headers. The file also has helpers that copy picked images into app storage under their content
 * hash, share text, and open the store page.
 */
package com.zenbedor.perler.util

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

import androidx.compose.ui.graphics.Color

import com.zenbedor.perler.data.ColorBucketStat

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Remote failures throw, but a file URI without a path or an unreadable content URI gives null.
 * The thumbnail cache is keyed by the normalized source, not the raw string.
 */
suspend fun loadBitmap(context: Context, source: String, cacheHistoryThumbnail: Boolean = false): Bitmap? = withContext(Dispatchers.IO) {
    val normalized = normalizeImageSource(source)
    val bitmap = when {
        normalized.isRemoteUrl() -> loadRemoteBitmap(normalized)
        normalized.startsWith("file://") -> Uri.parse(normalized).path?.let { decodeSampledFile(it) }
        else -> decodeSampledContentUri(context, Uri.parse(normalized))
    }
    if (cacheHistoryThumbnail && bitmap != null) {
        HistoryThumbnailCache.remember(context, normalized, bitmap)
    }
    bitmap
}

/**
 * A bounds-only pass fills outWidth/outHeight without allocating pixels. inScaled = false keeps
 * density scaling from changing the decoded size.
 */
private fun bitmapDecodeOptions(sampleSize: Int = 1, boundsOnly: Boolean = false): BitmapFactory.Options {
    return BitmapFactory.Options().apply {
        inJustDecodeBounds = boundsOnly
        inSampleSize = sampleSize
        inPreferredConfig = Bitmap.Config.ARGB_8888
        inScaled = false
    }
}

// Smallest power-of-two sample size that keeps both dimensions and the pixel count within the limits.
private fun sampleSizeFor(width: Int, height: Int): Int {
    // A failed bounds pass leaves outWidth at -1, so decoding goes ahead unsampled.
    if (width <= 0 || height <= 0) return 1
    var sampleSize = 1
    // Example: 8000×6000 fails at 1 because 8000 > 4096. At 2 the size is 4000×3000 and exactly
    // 12,000,000 pixels, which is not above the limit, so 2 is returned.
    while (
        width / sampleSize > MaxBitmapDimension ||
        height / sampleSize > MaxBitmapDimension ||
        width.toLong() * height / (sampleSize.toLong() * sampleSize) > MaxBitmapPixels
    ) {
        sampleSize *= 2
    }
    return sampleSize
}

private fun decodeSampledFile(path: String): Bitmap? {
    val bounds = bitmapDecodeOptions(boundsOnly = true)
    BitmapFactory.decodeFile(path, bounds)
    return BitmapFactory.decodeFile(path, bitmapDecodeOptions(sampleSizeFor(bounds.outWidth, bounds.outHeight)))
}

private fun decodeSampledContentUri(context: Context, uri: Uri): Bitmap? {
    val bounds = bitmapDecodeOptions(boundsOnly = true)
    // The bounds pass uses up the stream, so the URI is opened again for the real decode.
    context.contentResolver.openInputStream(uri)?.use { input ->
        BitmapFactory.decodeStream(input, null, bounds)
    }
    val options = bitmapDecodeOptions(sampleSizeFor(bounds.outWidth, bounds.outHeight))
    return context.contentResolver.openInputStream(uri)?.use { input ->
        BitmapFactory.decodeStream(input, null, options)
    }
}

private fun decodeSampledBytes(bytes: ByteArray): Bitmap? {
    val bounds = bitmapDecodeOptions(boundsOnly = true)
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bitmapDecodeOptions(sampleSizeFor(bounds.outWidth, bounds.outHeight)))
}

fun normalizeImageSource(source: String): String {
    // Turns JSON-escaped "\/" back into "/".
    val clean = source.trim().replace("\\/", "/")
    if (!clean.startsWith("//")) return clean
    val path = clean.removePrefix("//")
    // A protocol-relative "//host/..." source gets http: for this one host and https: for all
    // others.
    return if (path.startsWith("uploadttcdn.fuciyuan7.com", ignoreCase = true)) {
        "http:$clean"
    } else {
        "https:$clean"
    }
}

private fun String.isRemoteUrl(): Boolean = startsWith("http://", ignoreCase = true) || startsWith("https://", ignoreCase = true)

private fun loadRemoteBitmap(source: String, redirectCount: Int = 0): Bitmap {
    // Counts 0 to 5 pass, so the first request can be followed by up to five redirects before this
    // throws.
    require(redirectCount <= 5) { "图片跳转次数过多" }
    val url = URL(source)
    val connection = (url.openConnection() as HttpURLConnection).apply {
        connectTimeout = 20_000
        readTimeout = 30_000
        // Redirects are followed by hand so that every hop gets the same headers and the hop limit
        // applies.
        instanceFollowRedirects = false
        setRequestProperty("User-Agent", ImageUserAgent)
        setRequestProperty("Accept", "image/avif,image/webp,image/apng,image/svg+xml,image/*,*/*;q=0.8")
        setRequestProperty("Accept-Language", "zh-CN,zh;q=0.9,en;q=0.8")
        setRequestProperty("Connection", "keep-alive")
        imageReferer(url.host)?.let { referer -> setRequestProperty("Referer", referer) }
    }
    try {
        val code = connection.responseCode
        if (code in 300..399) {
            val location = connection.getHeaderField("Location")
            require(!location.isNullOrBlank()) { "图片跳转缺少 Location" }
            // A relative Location is resolved against the current URL. The recursion returns
            // before the finally block disconnects this connection.
            return loadRemoteBitmap(URL(url, location).toString(), redirectCount + 1)
        }
        if (code !in 200..299) {
            // Includes up to 200 characters of the error body in the thrown message.
            val message = connection.errorStream?.use { it.bufferedReader().readText().take(200) }.orEmpty()
            error("图片请求失败 HTTP $code $message")
        }
        val bytes = connection.inputStream.use { it.readBytes() }
        return decodeSampledBytes(bytes) ?: error("图片解码失败")
    } finally {
        connection.disconnect()
    }
}

private fun imageReferer(host: String?): String? {
    val value = host.orEmpty()
    return when {
        // Some image hosts get a matching Referer; any other host is sent none.
        value.contains("xiaohongshu.com") || value.contains("xhscdn.com") -> "https://www.xiaohongshu.com/"
        value.contains("fuciyuan") || value.contains("ciyuans.com") -> "https://ciyuans.com/"
        else -> null
    }
}

suspend fun analyzeImageColors(context: Context, source: String): List<ColorBucketStat> = withContext(Dispatchers.IO) {
    val bitmap = loadBitmap(context, source) ?: return@withContext emptyList()
    val counts = mutableMapOf<Int, Int>()
    // Samples a 36×36 grid (1296 pixels) at cell centers. For width 720, x = 0 gives sx = 0.5 ×
    // 720 / 36 = 10.
    val step = 36
    for (y in 0 until step) {
        for (x in 0 until step) {
            val sx = ((x + 0.5f) * bitmap.width / step).toInt().coerceIn(0, bitmap.width - 1)
            val sy = ((y + 0.5f) * bitmap.height / step).toInt().coerceIn(0, bitmap.height - 1)
            val pixel = bitmap.getPixel(sx, sy)
            val r = android.graphics.Color.red(pixel).quantizeColor()
            val g = android.graphics.Color.green(pixel).quantizeColor()
            val b = android.graphics.Color.blue(pixel).quantizeColor()
            // Packs the quantized channels into a 0xRRGGBB key so that similar pixels share a
            // bucket.
            val key = (r shl 16) or (g shl 8) or b
            counts[key] = (counts[key] ?: 0) + 1
        }
    }
    // Keeps the 18 most common buckets and adds full alpha to each key before building the Compose
    // Color.
    counts.entries
        .sortedByDescending { it.value }
        .take(18)
        .map { entry ->
            val color = Color(entry.key or 0xFF000000.toInt())
            ColorBucketStat(color = color, count = entry.value)
        }
}

/**
 * Rounds a channel down to a multiple of 32, for example 200 → 192 and 255 → 224, so each channel
 * has 8 levels.
 */
fun Int.quantizeColor(): Int = ((this / 32) * 32).coerceIn(0, 255)

/**
 * Any failure along the way yields null, and the partly written temp file is deleted.
 */
fun copyUriToInternal(context: Context, uri: Uri): File? = runCatching {
    val dir = File(context.filesDir, "picked_images").apply { mkdirs() }
    // The bytes are streamed into a temp file while being hashed, because the final name depends
    // on the hash.
    val tmp = File.createTempFile("picked-", ".image", dir)
    val digest = MessageDigest.getInstance("SHA-256")
    runCatching { context.contentResolver.openInputStream(uri)?.use { input ->
        tmp.outputStream().use { output ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
                output.write(buffer, 0, read)
            }
        }
    } ?: error("Unable to open selected image") }.onFailure { tmp.delete() }.getOrThrow()
    // The SHA-256 hex name makes identical images share one file, so picking the same image again
    // reuses the existing copy.
    val hash = digest.digest().joinToString("") { "%02x".format(it) }
    val out = File(dir, "$hash.image")
    if (out.exists()) {
        tmp.delete()
    } else if (!tmp.renameTo(out)) {
        // If the rename fails, the code copies the file and then deletes the temp file.
        tmp.copyTo(out, overwrite = true)
        tmp.delete()
    }
    out
}.getOrNull()

fun shareText(context: Context, title: String, url: String) {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, title)
        putExtra(Intent.EXTRA_TEXT, "$title\n$url")
    }
    context.startActivity(Intent.createChooser(intent, "分享图纸"))
}

fun openMarket(context: Context) {
    val marketIntent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${context.packageName}"))
    val webIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=${context.packageName}"))
    // If no app handles the market: scheme, startActivity throws and the web store URL is opened
    // instead. A failure there is not caught.
    runCatching { context.startActivity(marketIntent) }.getOrElse { context.startActivity(webIntent) }
}

/**
 * These limits are used by sampleSizeFor.
 */
private const val MaxBitmapDimension = 4096
private const val MaxBitmapPixels = 12_000_000L
private const val ImageUserAgent = "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36"
