/*
 * Talks to the app's backend and to shared web pages over plain HttpURLConnection, and turns the
 * JSON replies into note, page and image models. Every request goes through httpGet, httpPost or
 * the hand-built multipart upload in submitPerlerErrorReport, and each of these switches to
 * Dispatchers.IO. parseNotePage and parseNote build the list models, and noteDetail lays detail
 * fields over an existing NoteInfo. extractXhsImages runs a regex URL match, then
 * extractInitialState, then parseXhsImages, which calls makeXhsImage for each image. The object
 * holds no state, and failures come out as IllegalStateException from error() or as JSON
 * exceptions.
 */
package com.zenbedor.perler.data

import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import com.zenbedor.perler.ui.perler.OCRScanResult
import com.zenbedor.perler.ui.perler.PerlerErrorReportReason
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object ApiClient {
    suspend fun fetchNotes(category: HomeCategory, page: Int): NotePage {
        // The Daily category uses the unfiltered list endpoint, while any other category sends its
        // raw value as "type"; both send the page number as a string.
        val url = if (category == HomeCategory.Daily) {
            AppConfig.listUrl("getnotelist", mapOf("pagenum" to page.toString()))
        } else {
            AppConfig.listUrl("getnotetype", mapOf("type" to category.raw, "pagenum" to page.toString()))
        }
        return parseNotePage(httpGet(url))
    }

    suspend fun searchNotes(keyword: String, page: Int): NotePage {
        val url = AppConfig.listUrl("search", mapOf("key" to keyword, "pagenum" to page.toString()))
        return parseNotePage(httpGet(url))
    }

    suspend fun randomNote(): NoteInfo {
        // The note sits under "result", and getJSONObject throws a JSONException if that key is
        // missing.
        val json = JSONObject(httpGet(AppConfig.listUrl("randomnote")))
        return parseNote(json.getJSONObject("result"))
    }

    suspend fun noteDetail(note: NoteInfo): NoteInfo {
        val json = JSONObject(httpGet(AppConfig.listUrl("getnotedetail", mapOf("id" to note.id))))
        val result = json.getJSONObject("result")
        // Keeps id, w, h, count, url and istop from the passed note. Title and content fall back
        // to the existing values, but favoriteCount and hotScore become null, img becomes empty,
        // and baseUrl and imgSuffix become "" whenever the reply lacks them.
        return note.copy(
            title = result.optString("title", note.title),
            favoriteCount = result.optNullableInt("favorite_count"),
            hotScore = result.optNullableDouble("hot_score"),
            content = result.optString("content", note.content ?: ""),
            img = result.optJSONArray("img").toNoteImages(),
            baseUrl = result.optString("baseurl", ""),
            imgSuffix = result.optString("suffix", ""),
        )
    }

    /**
     * Any failure, whether network, JSON or a missing "result", yields null instead of throwing.
     * The id is forced to the requested one because parseNote turns a missing id into "0".
     */
    suspend fun fetchSharedNote(id: String): NoteInfo? = runCatching {
        val json = JSONObject(httpGet(AppConfig.listUrl("getnotedetail", mapOf("id" to id))))
        parseNote(json.getJSONObject("result")).copy(id = id)
    }.getOrNull()

    suspend fun sendFeedback(content: String) {
        // Each value is URL-encoded as UTF-8 and the pairs are joined with "&". The keys are fixed
        // ASCII, so they go through unencoded; for example, content "a b" becomes "content=a+b".
        val body = mapOf(
            "content" to content,
            "model" to "${Build.MANUFACTURER} ${Build.MODEL}",
            "os_version" to "Android ${Build.VERSION.RELEASE}",
        ).entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }
        val response = JSONObject(httpPost(AppConfig.serverUrl("feedback"), body))
        // Only a "success" field equal to "ok" counts as accepted; otherwise this throws with the
        // server's "msg" or a default message.
        if (response.optString("success") != "ok") error(response.optString("msg", "提交失败，请稍后重试"))
    }

    suspend fun submitPerlerErrorReport(
        reason: PerlerErrorReportReason,
        reasonText: String?,
        source: String?,
        bitmap: Bitmap?,
        result: OCRScanResult?,
    ) = withContext(Dispatchers.IO) {
        // A random UUID in the boundary makes it unlikely that any field value contains the
        // delimiter.
        val boundary = "Boundary-${UUID.randomUUID()}"
        val conn = (URL(AppConfig.reportUrl("perler_error")).openConnection() as HttpURLConnection).apply {
            connectTimeout = 20_000
            readTimeout = 30_000
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        }
        conn.outputStream.use { output ->
            DataOutputStream(output).use { stream ->
                fun writeField(name: String, value: String) {
                    stream.writeBytes("--$boundary\r\n")
                    stream.writeBytes("Content-Disposition: form-data; name=\"$name\"\r\n\r\n")
                    // The value is converted with toByteArray because DataOutputStream.writeBytes
                    // keeps only the low byte of each char, which would mangle non-ASCII text; the
                    // ASCII header lines can safely use writeBytes.
                    stream.write(value.toByteArray(Charsets.UTF_8))
                    stream.writeBytes("\r\n")
                }

                // Only http or https sources count as URLs. Anything else, including null or a
                // local path, is reported as "upload" and allows the image part to be sent.
                val validSource = source?.takeIf { it.startsWith("http://") || it.startsWith("https://") }
                writeField("reason", reason.rawValue)
                // Falls back to the reason's title when no custom text is given.
                writeField("reason_text", reasonText ?: reason.title)
                writeField("source_type", if (validSource != null) "url" else "upload")
                validSource?.let { writeField("source_url", it) }
                result?.grid?.let { grid ->
                    writeField("grid_size", String.format(Locale.US, "%.2f", grid.gridSize))
                    writeField("confirmed_x", String.format(Locale.US, "%.2f", grid.confirmedX))
                    writeField("confirmed_y", String.format(Locale.US, "%.2f", grid.confirmedY))
                }
                // The pattern rectangle fields are sent independently of the grid fields, and only
                // when the result has a patternRect.
                result?.patternRect?.let { rect ->
                    writeField("pattern_x", String.format(Locale.US, "%.2f", rect.left))
                    writeField("pattern_y", String.format(Locale.US, "%.2f", rect.top))
                    writeField("pattern_width", String.format(Locale.US, "%.2f", rect.width))
                    writeField("pattern_height", String.format(Locale.US, "%.2f", rect.height))
                }
                // The image is only uploaded when no source URL is reported
                if (validSource == null && bitmap != null) {
                    // The whole JPEG, at quality 86, is held in memory before it is written into
                    // the request body.
                    val jpg = ByteArrayOutputStream().use { imageStream ->
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 86, imageStream)
                        imageStream.toByteArray()
                    }
                    stream.writeBytes("--$boundary\r\n")
                    stream.writeBytes("Content-Disposition: form-data; name=\"image\"; filename=\"pattern_report.jpg\"\r\n")
                    stream.writeBytes("Content-Type: image/jpeg\r\n\r\n")
                    stream.write(jpg)
                    stream.writeBytes("\r\n")
                }
                // The closing delimiter with the trailing "--" must come after every part, or the
                // server sees an unterminated body.
                stream.writeBytes("--$boundary--\r\n")
            }
        }
        // Reading responseCode sends the request and waits for the reply. A 2xx reply is read from
        // inputStream, any other from errorStream, which may be null.
        val code = conn.responseCode
        val text = ((if (code in 200..299) conn.inputStream else conn.errorStream) ?: error("提交失败，请稍后重试"))
            .bufferedReader(Charsets.UTF_8)
            .use { it.readText() }
        // Any non-2xx status fails with the generic message, whatever the body says.
        if (code !in 200..299) error("提交失败，请稍后重试")
        val response = JSONObject(text)
        if (response.optString("success") != "ok") error(response.optString("msg", "提交失败，请稍后重试"))
    }

    suspend fun extractXhsImages(text: String): List<XhsImage> {
        // Takes the first http(s) URL in the pasted text. The match stops at whitespace, quotes,
        // angle brackets and full-width comma, period or parenthesis, so share text that follows
        // the link is cut off.
        val url = Regex("https?://[^\\s，。)）\"'<>]+").find(text)?.value?.trim()
            ?: error("没找到链接，请粘贴包含小红书链接的分享文字")
        val html = httpGet(
            url,
            mapOf(
                "User-Agent" to "Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.0 Mobile/15E148 Safari/604.1",
                "Referer" to "https://www.xiaohongshu.com/",
                "Accept-Language" to "zh-CN,zh;q=0.9,en;q=0.8",
            ),
        )
        // Both a missing state object and an empty image list throw the same message.
        val state = extractInitialState(html) ?: error("没能从链接里识别到图片，可能需要登录小红书或链接已失效")
        return parseXhsImages(state).ifEmpty { error("没能从链接里识别到图片，可能需要登录小红书或链接已失效") }
    }

    suspend fun httpGet(urlString: String, headers: Map<String, String> = emptyMap()): String =
        withContext(Dispatchers.IO) {
            // Uses a fixed 20 s connect timeout and 30 s read timeout; headers are applied after
            // the connection is configured.
            val conn = (URL(urlString).openConnection() as HttpURLConnection).apply {
                connectTimeout = 20_000
                readTimeout = 30_000
                requestMethod = "GET"
            }
            for ((key, value) in headers) {
                conn.setRequestProperty(key, value)
            }
            // Non-2xx replies are returned as text instead of being rejected here. Only a null
            // error stream throws, with the status code, so the caller's JSON parsing decides the
            // outcome.
            val code = conn.responseCode
            val input: InputStream = (if (code in 200..299) conn.inputStream else conn.errorStream) ?: error("网络请求失败（$code）")
            input.bufferedReader(Charsets.UTF_8).use { it.readText() }
        }

    suspend fun httpPost(urlString: String, body: String): String = withContext(Dispatchers.IO) {
        // The body is encoded once so that Content-Length matches the bytes actually written.
        val bytes = body.toByteArray(Charsets.UTF_8)
        val conn = (URL(urlString).openConnection() as HttpURLConnection).apply {
            connectTimeout = 20_000
            readTimeout = 30_000
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            setRequestProperty("Content-Length", bytes.size.toString())
        }
        conn.outputStream.use { it.write(bytes) }
        val code = conn.responseCode
        val input: InputStream = (if (code in 200..299) conn.inputStream else conn.errorStream) ?: error("网络请求失败（$code）")
        input.bufferedReader(Charsets.UTF_8).use { it.readText() }
    }

    fun parseNotePage(json: String): NotePage {
        // "result" is required. pages and currentpage default to 1, and a missing list gives an
        // empty list.
        val result = JSONObject(json).getJSONObject("result")
        return NotePage(
            pages = result.optInt("pages", 1),
            currentPage = result.optInt("currentpage", 1),
            list = result.optJSONArray("list").toNotes(),
        )
    }

    fun parseNote(json: JSONObject): NoteInfo {
        // The id may be a string or a number, and optString returns a number in its text form.
        // When the key is absent, the id becomes "0".
        val id = json.optString("id", json.optInt("id", 0).toString())
        val images = json.optJSONArray("img").toNoteImages()
        return NoteInfo(
            id = id,
            title = json.optString("title", ""),
            w = json.optInt("w", images.firstOrNull()?.w ?: 1),
            h = json.optInt("h", images.firstOrNull()?.h ?: 1),
            count = json.optInt("count", 0),
            url = json.optString("url", ""),
            istop = json.optInt("istop", 0),
            favoriteCount = json.optNullableInt("favorite_count"),
            hotScore = json.optNullableDouble("hot_score"),
            content = json.optString("content", ""),
            img = images,
            baseUrl = json.optString("baseurl", ""),
            imgSuffix = json.optString("suffix", ""),
        )
    }

    fun JSONArray?.toNotes(): List<NoteInfo> {
        if (this == null) return emptyList()
        // Array entries that are not objects are skipped.
        return (0 until length()).mapNotNull { index -> optJSONObject(index)?.let { parseNote(it) } }
    }

    fun JSONArray?.toNoteImages(): List<NoteImage> {
        if (this == null) return emptyList()
        return (0 until length()).mapNotNull { index ->
            optJSONObject(index)?.let {
                NoteImage(
                    url = it.optString("url", ""),
                    w = it.optInt("w", 0),
                    h = it.optInt("h", 0),
                    grid = it.optInt("grid", 0),
                )
            }
        }
    }

    /**
     * Treats an absent key and JSON null the same, returning null for both, whereas a plain optInt
     * would return 0.
     */
    fun JSONObject.optNullableInt(key: String): Int? = if (has(key) && !isNull(key)) optInt(key) else null
    fun JSONObject.optNullableDouble(key: String): Double? = if (has(key) && !isNull(key)) optDouble(key) else null

    // Cuts the JSON object assigned to __INITIAL_STATE__ out of the page script
    fun extractInitialState(html: String): String? {
        val markerIndex = html.indexOf("__INITIAL_STATE__")
        if (markerIndex < 0) return null
        // Takes everything from the first '{' after the marker up to the next closing script tag.
        val start = html.indexOf('{', markerIndex)
        val end = html.indexOf("</script>", start)
        if (start < 0 || end < 0) return null
        // Bare undefined tokens become null, so "a":undefined parses as a JSON null. The \b
        // boundaries leave longer words such as undefinedX alone.
        return html.substring(start, end).trim().replace(Regex("\\bundefined\\b"), "null")
    }

    fun parseXhsImages(json: String): List<XhsImage> {
        val root = JSONObject(json)
        // Collects candidate image lists from two layouts: noteData.data.noteData.imageList, then
        // each entry of note.noteDetailMap. Null entries are kept here and skipped below.
        val lists = mutableListOf<JSONArray?>()
        lists += root.optJSONObject("noteData")
            ?.optJSONObject("data")
            ?.optJSONObject("noteData")
            ?.optJSONArray("imageList")
        root.optJSONObject("note")?.optJSONObject("noteDetailMap")?.let { detail ->
            detail.keys().forEach { key ->
                lists += detail.optJSONObject(key)?.optJSONObject("note")?.optJSONArray("imageList")
            }
        }
        // The first list that produces at least one image wins, so the noteData layout takes
        // priority over the detail map.
        return lists.firstNotNullOfOrNull { array ->
            array?.let {
                (0 until it.length()).mapNotNull { index ->
                    val item = it.optJSONObject(index) ?: return@mapNotNull null
                    // The key prefers fileId, then traceId; the fallback prefers urlDefault, then
                    // url.
                    val key = item.optString("fileId", item.optString("traceId", ""))
                    var fallback = item.optString("urlDefault", item.optString("url", ""))
                    if (fallback.isBlank()) {
                        // Use the last entry of infoList when no direct URL is given
                        fallback = item.optJSONArray("infoList")
                            ?.let { infoList -> infoList.optJSONObject(maxOf(0, infoList.length() - 1)) }
                            ?.optString("url", "") ?: ""
                    }
                    // Items for which makeXhsImage returns null are dropped.
                    makeXhsImage(key, fallback)
                }
            }?.takeIf { it.isNotEmpty() }
        } ?: emptyList()
    }

    fun makeXhsImage(fileId: String, fallback: String): XhsImage? {
        // The key is fileId with its slashes trimmed. If that is blank, the key comes from the
        // fallback's path, cut at "!" and "?" and stripped of its first two segments when there
        // are more than two. For example, "/a/b/c/d" gives "c/d" and "/x/y" stays "x/y". A parse
        // failure gives "".
        val imageKey = fileId.trim('/').ifBlank {
            if (fallback.isBlank()) "" else runCatching {
                val path = Uri.parse(fallback.substringBefore("!").substringBefore("?")).path.orEmpty()
                val parts = path.trim('/').split('/').filter { it.isNotBlank() }
                (if (parts.size > 2) parts.drop(2) else parts).joinToString("/")
            }.getOrDefault("")
        }
        return when {
            // With a key, builds two URLs on the hosted base. The first asks for width 800 at
            // quality 80, and the second for width 2160 at quality 100, both as jpg.
            imageKey.isNotBlank() -> (AppConfig.hosted("https://ci.xhs.example/") + imageKey).let {
                XhsImage(
                    "$it?imageView2/2/w/800/format/jpg/q/80",
                    "$it?imageView2/2/w/2160/format/jpg/q/100",
                )
            }
            // Without a key, the fallback cut at "!" and "?" is used for both URLs. When both the
            // key and the fallback are blank, the item yields null.
            fallback.isNotBlank() -> fallback.substringBefore("!").substringBefore("?").let { XhsImage(it, it) }
            else -> null
        }
    }
}
