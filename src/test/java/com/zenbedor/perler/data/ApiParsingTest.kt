/*
 * Checks the data layer's parsing and URL-building functions on hand-written JSON and HTML
 * strings, with no network. Each test feeds one literal answer to a parser on ApiClient,
 * ReturnPhotoService or AppConfig and compares the whole result with an expected value, so any
 * changed default shows up. The perler.api.host system property is JVM-wide state that other test
 * classes also read. It is cleared before every test and put back afterwards, so a test that sets
 * it cannot leak the host elsewhere.
 */
package com.zenbedor.perler.data

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The parsing and URL rules of the data layer, on hand-made answers (no server). */
@RunWith(RobolectricTestRunner::class)
class ApiParsingTest {
    /**
     * Value perler.api.host had before the test; null means it was unset. clearHost captures it,
     * since clearProperty returns the previous value.
     */
    private var savedHost: String? = null
    /**
     * Query suffixes that the expected XhsImage URLs end with: the first for the small form and
     * the second for the hd form.
     */
    private val small = "?imageView2/2/w/800/format/jpg/q/80"
    private val hd = "?imageView2/2/w/2160/format/jpg/q/100"

    @Before fun clearHost() { savedHost = System.clearProperty("perler.api.host") }
    /**
     * When there was no earlier value the property is cleared again, so a host set inside a test
     * never survives it.
     */
    @After fun restoreHost() { savedHost?.let { System.setProperty("perler.api.host", it) } ?: System.clearProperty("perler.api.host") }

    @Test fun notePageAndNoteFallbacks() {
        // The page has no pages field, and its second list entry has no fields at all. The
        // expectations show that pages defaults to 1, the empty entry gets id "0", and w by h
        // falls back to 1 by 1.
        val page = ApiClient.parseNotePage("""{"result":{"currentpage":2,"list":[{"id":"7","w":10,"h":20},{}]}}""")
        assertEquals(1, page.pages)
        assertEquals(2, page.currentPage)
        assertEquals(listOf("7", "0"), page.list.map { it.id })
        assertEquals(listOf(10 to 20, 1 to 1), page.list.map { it.w to it.h })
        // A numeric id becomes its digits; a missing w/h is taken from the first image.
        val note = ApiClient.parseNote(JSONObject("""{"id":1234,"title":"t","count":5,"url":"u","istop":1,
            "img":[{"url":"a.png","w":300,"h":200,"grid":12},{"url":"b.png"}],"baseurl":"http://b/","suffix":"?s"}"""))
        // The note's own fields missing from the JSON come out as the nulls and empty string
        // shown. The second image keeps NoteImage's defaults because only its url was given.
        assertEquals(
            NoteInfo("1234", "t", 300, 200, 5, "u", 1, null, null, "",
                listOf(NoteImage("a.png", 300, 200, 12), NoteImage("b.png")), "http://b/", "?s"),
            note,
        )
    }

    @Test fun returnPhotoPageWalksRepliesAndSkipsBadImages() {
        val page = ReturnPhotoService.parsePage("""{"success":"ok","result":{"pages":-3,"currentpage":0,"list":[
            {"id":1,"content":"a","images":[{"url":"http://h/1.png","w":4,"h":3},{"url":"ftp://x"},{"url":"http://h/1.png"}],
             "replies":[{"id":2,"source":"XHS","content":null,"image_url":" https://h/2.png ","image_w":5,"image_h":6}]},
            {"id":3,"content":"no image"},
            {"id":1,"images":[{"url":"http://h/dup.png"}]}]}}""")
        // The negative page count and the zero current page come out as 0 and 1. The ftp image and
        // the repeated URL are dropped from entry 1, and its reply becomes xhs-2 with a trimmed
        // URL and null content read as "". The entry without images and the later entry repeating
        // id 1 add nothing.
        assertEquals(
            ReturnPhotoPage(0, 1, listOf(
                ReturnPhoto("app-1", "a", listOf(NoteImage("http://h/1.png", 4, 3))),
                ReturnPhoto("xhs-2", "", listOf(NoteImage("https://h/2.png", 5, 6))),
            )),
            page,
        )
        // Any success value other than ok throws IllegalStateException with a fixed user-facing
        // message; the server's msg is not passed on.
        val error = runCatching { ReturnPhotoService.parsePage("""{"success":"fail","msg":"x"}""") }.exceptionOrNull()
        assertEquals("返图加载失败，请稍后重试", (error as IllegalStateException).message)
    }

    @Test fun sharePageStateAndImageKeys() {
        // The embedded state is JavaScript, not JSON. A bare undefined must turn into null, while
        // the same letters inside a string value stay untouched.
        val html = """<html><script>window.__INITIAL_STATE__= {"user":undefined,"s":"undefinedX","note":{"noteDetailMap":{"9":{"note":{"imageList":[
            {"fileId":"/spec/abc/"},{"urlDefault":"http://cdn.example/2024/ab/cd/ef.jpg!nd_dft?x=1"},
            {"infoList":[{"url":"http://cdn.example/1/2/first.jpg"},{"url":"http://cdn.example/1/2/last.jpg"}]},{}]}}}}} </script></html>"""
        val state = ApiClient.extractInitialState(html)!!
        assertEquals(JSONObject.NULL, JSONObject(state).get("user"))
        assertEquals("undefinedX", JSONObject(state).getString("s"))
        // Without the state assignment the extractor returns null instead of throwing.
        assertNull(ApiClient.extractInitialState("<html>no state</html>"))
        // Default image host while perler.api.host is unset. A fileId is trimmed of slashes.
        // urlDefault keeps its path after the first two parts, with the !suffix and query cut, so
        // 2024/ab/cd/ef.jpg gives cd/ef.jpg. infoList takes its last entry, and an empty entry is
        // skipped.
        val host = "https://ci.xhs.example/"
        assertEquals(
            listOf("spec/abc", "cd/ef.jpg", "last.jpg").map { XhsImage("$host$it$small", "$host$it$hd") },
            ApiClient.parseXhsImages(state),
        )
        // No key left after dropping the first two path parts: the bare fallback URL is used.
        assertEquals(XhsImage("http://h/", "http://h/"), ApiClient.makeXhsImage("", "http://h/!x"))
        // A blank key with no fallback gives null.
        assertNull(ApiClient.makeXhsImage(" ", ""))
        // Once the property is set, image URLs follow it instead of the default host.
        System.setProperty("perler.api.host", "http://127.0.0.1:9/")
        assertEquals(XhsImage("http://127.0.0.1:9/k$small", "http://127.0.0.1:9/k$hd"), ApiClient.makeXhsImage("k", ""))
    }

    @Test fun buildUrlAndHostSetting() {
        // The map is appended with & because the base already has a query, after plat. A ver in
        // the map takes the place of the default 1.0, and values are form-encoded, so the space
        // becomes + and & becomes %26.
        assertEquals(
            "https://a.example/x.php?act=go&plat=android&ver=2&q=a+b%26c",
            AppConfig.buildUrl("https://a.example/x.php?act=go", mapOf("ver" to "2", "q" to "a b&c")),
        )
        assertEquals("https://a.example/c.php?plat=android&ver=1.0", AppConfig.buildUrl("https://a.example/c.php", emptyMap()))
        // The host is set here without a trailing slash, yet the expected URLs have exactly one
        // slash before php.
        System.setProperty("perler.api.host", "http://127.0.0.1:9")
        assertEquals("http://127.0.0.1:9/php/perler/getlist.php?act=search&plat=android&ver=1.0", AppConfig.listUrl("search"))
        assertEquals("http://127.0.0.1:9/php/perler/report.php?act=perler_error&plat=android&ver=1.0", AppConfig.reportUrl("perler_error"))
        // Only the remote API hosts move; the share page link keeps its own host.
        assertEquals("https://web.example/sharenote/share_note.html?id=5", AppConfig.shareNoteUrl("5"))
    }
}
