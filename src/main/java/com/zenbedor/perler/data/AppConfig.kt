package com.zenbedor.perler.data

import java.net.URLEncoder

/**
 * 远程 API 接口地址配置
 */
object AppConfig {
    private const val serverURL = "https://api.web.example/php/perler/server.php?act="
    private const val listURL = "https://api.web.example/php/perler/getlist.php?act="
    private const val reportURL = "https://api.web.example/php/perler/report.php?act="

    // 隐私策略和用户协议的URL
    const val privacyPolicyURL = "https://web.example/share_files/private_policy_perler_android.html"
    const val userProtocolURL = "https://web.example/share_files/user_protocol_perler_android.html"

    /** 分享笔记的H5页面 */
    const val shareNoteBaseURL = "https://web.example/sharenote/share_note.html"

    // 分享笔记为H5，需要传入ID参数
    fun shareNoteUrl(noteID: String): String {
        return "$shareNoteBaseURL?id=$noteID"
    }

    private const val version = "1.0"

    // 拼接参数并URL编码
    fun buildUrl(path: String, extra: Map<String, String>): String {
        val params = mutableMapOf<String, String>()
        params["plat"] = "android"
        params["ver"] = version
        // Extra entries are added after plat and ver, so an extra key with the same name replaces
        // those defaults.
        params.putAll(extra)

        // Only values are URL-encoded, not keys.
        val queryString = params.entries.joinToString("&") { (key, value) ->
            "$key=${URLEncoder.encode(value, "UTF-8")}"
        }
        // The base URLs already hold "?act=", so "&" is used. For example, listUrl("hot",
        // mapOf("page" to "2")) gives "...getlist.php?act=hot&plat=android&ver=1.0&page=2".
        val separator = if (path.contains("?")) "&" else "?"
        return hosted(path) + separator + queryString
    }

    /**
     * The JVM system property perler.api.host (e.g. "http://127.0.0.1:43210"), when set, replaces
     * the scheme and host of a remote URL so tests and the stub server's start command can point
     * the app at a local stand-in; unset, the URL keeps its own host.
     */
    fun hosted(url: String): String {
        val host = System.getProperty("perler.api.host")?.trimEnd('/')?.ifBlank { null } ?: return url
        val pathStart = url.indexOf('/', url.indexOf("://") + 3)
        return host + if (pathStart < 0) "" else url.substring(pathStart)
    }

    /**
     * The action is joined unencoded.
     */
    fun listUrl(action: String, params: Map<String, String> = emptyMap()): String = buildUrl(listURL + action, params)
    fun serverUrl(action: String, params: Map<String, String> = emptyMap()): String = buildUrl(serverURL + action, params)
    fun reportUrl(action: String): String = buildUrl(reportURL + action, emptyMap())
}
