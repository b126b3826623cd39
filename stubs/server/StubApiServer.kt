/*
 * Stands in for the app's remote servers, which can't be reached from here: the list, feedback and
 * error-report API (/php/perler/getlist.php, server.php, report.php), the return-photo API
 * (/app/perler/comment.php), the image host the note images and the xhs import point at, and a
 * share page carrying window.__INITIAL_STATE__. Everything it answers is worked out from
 * stubs/data/notes.json and the PNG files in stubs/data/images/ (ids: stubs/data/README-ids.txt).
 * It listens on 127.0.0.1 and sets the JVM property perler.api.host, which makes AppConfig point the
 * app's URLs at it. Test-time only: compiled with the test sources.
 */
package com.zenbedor.perler.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Started by tests (start()) and by the start command (main); records what the app sends so tests
 * can read it back.
 */
object StubApiServer {
    private const val HOST_PROPERTY = "perler.api.host"
    private val dataDir = File(System.getProperty("perler.stub.data", "stubs/data"))
    private val data: JSONObject by lazy { JSONObject(File(dataDir, "notes.json").readText()) }
    private val requestLog = Collections.synchronizedList(mutableListOf<String>())
    private val feedbackLog = Collections.synchronizedList(mutableListOf<Map<String, String>>())
    private val reportLog = Collections.synchronizedList(mutableListOf<Map<String, String>>())
    private var base: String? = null

    /** Every request's path and (decoded) query, in arrival order. */
    val requests: List<String> get() = synchronized(requestLog) { requestLog.toList() }
    /** Form fields of each accepted feedback post. */
    val feedbacks: List<Map<String, String>> get() = synchronized(feedbackLog) { feedbackLog.toList() }
    /** Fields of each accepted error report; "image" holds the byte count of an image part. */
    val reports: List<Map<String, String>> get() = synchronized(reportLog) { reportLog.toList() }

    fun clearRecords() {
        requestLog.clear(); feedbackLog.clear(); reportLog.clear()
    }

    /** Starts once (port 0 = any free port); later calls only set the property again. */
    @Synchronized
    fun start(port: Int = 0): String {
        val url = base ?: HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).run {
            executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
            createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
            start()
            "http://127.0.0.1:${address.port}"
        }
        base = url
        System.setProperty(HOST_PROPERTY, url)
        return url
    }

    /** The start command: serves until the process is stopped; optional first argument = port. */
    @JvmStatic
    fun main(args: Array<String>) {
        println("Stub API at ${start(args.firstOrNull()?.toInt() ?: 0)}")
        Thread.sleep(Long.MAX_VALUE)
    }

    private fun handle(exchange: HttpExchange) {
        val uri = exchange.requestURI
        requestLog += uri.path + (uri.query?.let { "?$it" } ?: "")
        val query = formFields(uri.rawQuery)
        val path = uri.path
        runCatching {
            when {
                path == "/php/perler/getlist.php" -> sendJson(exchange, listAnswer(query))
                path == "/php/perler/server.php" && query["act"] == "feedback" ->
                    sendJson(exchange, record(formFields(exchange.requestBody.readBytes().toString(Charsets.UTF_8)), feedbackLog, ::feedbackError))
                path == "/php/perler/report.php" && query["act"] == "perler_error" ->
                    sendJson(exchange, record(multipartFields(exchange), reportLog, ::reportError))
                path == "/app/perler/comment.php" && query["act"] == "newlist" -> sendJson(exchange, commentAnswer(query))
                path.startsWith("/images/") -> File(dataDir, "images/" + path.removePrefix("/images/"))
                    .takeIf { !path.contains("..") && it.isFile }
                    ?.let { send(exchange, 200, "image/png", it.readBytes()) } ?: notFound(exchange)
                path.startsWith("/explore/") -> sharePage(path.removePrefix("/explore/"))
                    ?.let { send(exchange, 200, "text/html; charset=utf-8", it.toByteArray()) } ?: notFound(exchange)
                else -> notFound(exchange)
            }
        }.onFailure { send(exchange, 500, "text/plain", it.toString().toByteArray()) }
    }

    private fun notes(): List<JSONObject> = data.getJSONArray("notes").objects()

    private fun listAnswer(query: Map<String, String>): JSONObject {
        val page = query["pagenum"]?.toIntOrNull() ?: 1
        val size = data.optInt("pageSize", 10)
        val found: Any? = when (query["act"]) {
            "getnotelist" -> notes()
            "getnotetype" -> query["type"]?.let { type -> notes().filter { it.optString("type") == type } }
            "search" -> query["key"]?.takeIf { it.isNotBlank() }
                ?.let { key -> notes().filter { it.optString("title").contains(key, ignoreCase = true) } }
            "randomnote" -> detail(notes().random())
            "getnotedetail" -> query["id"]?.let { id -> notes().firstOrNull { it.optString("id") == id } }?.let(::detail)
            else -> null
        }
        @Suppress("UNCHECKED_CAST")
        return when (found) {
            is JSONObject -> ok(found)
            is List<*> -> ok(paged(found as List<JSONObject>, page, size, ::summary))
            else -> fail("参数错误或笔记不存在")
        }
    }

    /** A note as the lists give it: no detail images, absolute cover URL. */
    private fun summary(note: JSONObject) = JSONObject().apply {
        for (key in listOf("id", "title", "w", "h", "count", "istop")) put(key, note.get(key))
        put("url", imageUrl(note.getJSONArray("img").getJSONObject(0).getString("url")))
    }

    /** A note as getnotedetail/randomnote give it: image file names under baseurl, plus suffix. */
    private fun detail(note: JSONObject) = summary(note).apply {
        for (key in listOf("favorite_count", "hot_score", "content", "img")) put(key, note.get(key))
        put("baseurl", "$base/images/")
        put("suffix", data.optString("suffix"))
    }

    private fun commentAnswer(query: Map<String, String>): JSONObject {
        val id = query["noteid"]?.takeIf { it.isNotBlank() } ?: return fail("缺少笔记ID")
        val comments = data.getJSONObject("comments").optJSONArray(id)?.objects().orEmpty()
        return ok(paged(comments, query["pagenum"]?.toIntOrNull() ?: 1, query["pagesize"]?.toIntOrNull() ?: 20, ::absolute))
    }

    /** Copies a comment with its image file names turned into absolute URLs on this server. */
    private fun absolute(comment: JSONObject): JSONObject = JSONObject(comment.toString()).apply {
        for (key in listOf("url", "image_url")) optString(key).takeIf { it.isNotBlank() }?.let { put(key, imageUrl(it)) }
        for (key in listOf("images", "replies")) optJSONArray(key)?.let { put(key, JSONArray(it.objects().map(::absolute))) }
    }

    private fun paged(items: List<JSONObject>, page: Int, size: Int, map: (JSONObject) -> JSONObject) = JSONObject()
        .put("pages", (items.size + size - 1) / size)
        .put("currentpage", page)
        .put("list", JSONArray(items.drop((page.coerceAtLeast(1) - 1) * size).take(size).map(map)))

    private fun sharePage(key: String): String? {
        val share = data.optJSONObject("share")?.optJSONObject(key) ?: return null
        val images = share.getJSONArray("images").objects().map { image ->
            JSONObject(image.toString()).apply {
                optString("urlDefault").takeIf { it.startsWith("/") }?.let { put("urlDefault", base + it) }
            }
        }
        val note = JSONObject().put("title", share.optString("title")).put("imageList", JSONArray(images))
        // A real page's state holds bare `undefined` values; the app's parser has to cope with them.
        val state = "{\"user\":undefined,\"note\":{\"noteDetailMap\":{\"$key\":{\"note\":$note}}}}"
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>${share.optString("title")}</title></head>" +
            "<body><div id=\"app\"></div><script>window.__INITIAL_STATE__=$state</script></body></html>"
    }

    private fun feedbackError(fields: Map<String, String>) =
        if (fields["content"].isNullOrBlank()) "反馈内容不能为空" else null

    private fun reportError(fields: Map<String, String>) = when {
        fields["reason"].isNullOrBlank() -> "缺少反馈原因"
        fields["source_type"] == "url" && fields["source_url"].isNullOrBlank() -> "缺少图纸链接"
        fields["source_type"] == "upload" && fields["image"] == null -> "缺少图纸图片"
        fields["source_type"] !in setOf("url", "upload") -> "图纸来源无效"
        else -> null
    }

    private fun record(fields: Map<String, String>, log: MutableList<Map<String, String>>, check: (Map<String, String>) -> String?) =
        check(fields)?.let(::fail) ?: JSONObject().put("success", "ok").also { log += fields }

    private fun imageUrl(name: String) = if (name.startsWith("http")) name else "$base/images/$name"
    private fun ok(result: JSONObject) = JSONObject().put("success", "ok").put("result", result)
    private fun fail(msg: String) = JSONObject().put("success", "fail").put("msg", msg)
    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
    private fun sendJson(exchange: HttpExchange, json: JSONObject) =
        send(exchange, 200, "application/json; charset=utf-8", json.toString().toByteArray())
    private fun notFound(exchange: HttpExchange) = send(exchange, 404, "text/plain", "not found".toByteArray())

    private fun send(exchange: HttpExchange, code: Int, type: String, bytes: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
