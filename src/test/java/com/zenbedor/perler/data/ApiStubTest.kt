/*
 * Runs the real ApiClient and ReturnPhotoService calls against the in-process stub server,
 * checking both what the calls return and what the stub recorded. Before each test the stub is
 * started and its request, feedback and report records are cleared, so assertions on those lists
 * see only this test's traffic. start returns the stub's base URL and points perler.api.host at
 * the stub. The report-error test relies on that to restore the host after moving it.
 */
package com.zenbedor.perler.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import com.zenbedor.perler.stubs.StubApiServer
import com.zenbedor.perler.ui.perler.GridData
import com.zenbedor.perler.ui.perler.OCRScanResult
import com.zenbedor.perler.ui.perler.PatternRect
import com.zenbedor.perler.ui.perler.PerlerErrorReportReason
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** ApiClient and ReturnPhotoService against the stub server, through the perler.api.host setting. */
@RunWith(RobolectricTestRunner::class)
class ApiStubTest {
    /**
     * Base URL returned by start; expected image URLs and share links are built from it.
     */
    private lateinit var base: String

    @Before fun startStub() {
        base = StubApiServer.start()
        StubApiServer.clearRecords()
    }

    /**
     * Downloads and decodes an image from the stub so a test can check its pixel size.
     */
    private fun bitmapAt(url: String) = URL(url).openStream().use { BitmapFactory.decodeStream(it) }
    /**
     * Runs a suspend call to completion and returns the message of what it threw, or null when it
     * succeeded.
     */
    private fun failure(block: suspend () -> Unit) = runCatching { runBlocking { block() } }.exceptionOrNull()?.message

    @Test fun listsSearchDetailAndRandomNoteCarryStubData() = runBlocking {
        val daily = ApiClient.fetchNotes(HomeCategory.Daily, 1)
        // Daily page 1 reports 4 pages, current page 1 and 10 notes, and its first note is pinned
        // with istop 1.
        assertEquals(listOf(4, 1, 10), listOf(daily.pages, daily.currentPage, daily.list.size))
        assertEquals("1001" to 1, daily.list[0].id to daily.list[0].istop)
        assertEquals(listOf(400, 300), bitmapAt(daily.list[1].url).let { listOf(it.width, it.height) })
        val kitty = ApiClient.fetchNotes(HomeCategory.Kitty, 2)
        // Kitty page 2 reports 2 pages and holds 2 notes, all titled with the kitty prefix.
        assertEquals(2 to 2, kitty.pages to kitty.list.size)
        assertTrue(kitty.list.all { it.title.startsWith("kitty猫") })
        assertEquals(2, ApiClient.searchNotes("猫", 2).list.size)
        // The recorded search request carries the keyword directly followed by the page number.
        assertTrue(StubApiServer.requests.any { it.contains("act=search") && it.contains("key=猫&pagenum=2") })

        val detail = ApiClient.noteDetail(daily.list[1])
        // Only the second image has a grid value; the others read as 0.
        assertEquals(listOf(0, 12, 0), detail.img.map { it.grid })
        // baseUrl joined with an image's url gives an address the stub serves, as the next width
        // check shows.
        assertEquals("$base/images/" to "?size=large", detail.baseUrl to detail.imgSuffix)
        assertTrue(detail.content!!.isNotBlank() && detail.favoriteCount != null && detail.hotScore != null)
        assertEquals(930, bitmapAt(detail.baseUrl + detail.img[1].url).width)
        assertTrue(StubApiServer.requests.any { it.contains("act=getnotedetail") && it.endsWith("id=1002") })

        assertEquals("彩色方块杯垫", ApiClient.fetchSharedNote("1003")?.title)
        // An id the stub does not know gives null rather than an exception.
        assertNull(ApiClient.fetchSharedNote("9999"))
        // The drawn note's id must be one of the stub's ids 1001 to 1032.
        assertTrue(ApiClient.randomNote().id.toInt() in 1001..1032)
    }

    @Test fun returnPhotosArePagedWithReplies() = runBlocking {
        val first = ReturnPhotoService.fetchPage("1002", 1)
        // Page 1 holds 21 entries although 20 are asked for, because replies are listed as entries
        // of their own.
        assertEquals(2 to 21, first.pages to first.list.size)
        assertEquals(listOf("app-1", "app-101", "app-102", "xhs-3"), first.list.take(4).map { it.id })
        assertTrue(first.list.flatMap { it.images }.all { it.url.startsWith("$base/images/photo-") })
        assertEquals(5, ReturnPhotoService.fetchPage("1002", 2).list.size)
        // A note without return photos gives an empty list, not an error.
        assertEquals(0, ReturnPhotoService.fetchPage("1005", 1).list.size)
        // Return photos come from comment.php with a page size of 20.
        assertTrue(StubApiServer.requests.any { it.startsWith("/app/perler/comment.php?") && it.contains("act=newlist&noteid=1002&pagenum=2&pagesize=20") })
    }

    @Test fun feedbackAndReportFieldsArrive() = runBlocking {
        ApiClient.sendFeedback("颜色识别很准")
        val feedback = StubApiServer.feedbacks.single()
        assertEquals("颜色识别很准", feedback["content"])
        // Besides the text, the post carries a non-blank device model and an Android version
        // string.
        assertTrue(feedback["model"]!!.isNotBlank() && feedback["os_version"]!!.startsWith("Android "))

        // The default locale is saved and restored in finally, so the German setting cannot reach
        // other tests even if the call throws.
        val saved = Locale.getDefault()
        Locale.setDefault(Locale.GERMANY) // numbers must still use '.' decimals
        try {
            // Worked numbers: the rect from (70, 70) to (910, 770) is sent as width 910 − 70 = 840
            // and height 770 − 70 = 700, formatted with two decimals.
            val scan = OCRScanResult(emptyList(), emptyList(), GridData(70.5, 35.25, 36.0), PatternRect(70.0, 70.0, 910.0, 770.0))
            ApiClient.submitPerlerErrorReport(PerlerErrorReportReason.GridAlignment, null, "https://x.example/p.png", null, scan)
        } finally {
            Locale.setDefault(saved)
        }
        // A URL without a bitmap gives source_type url. GridData's three values arrive as 70.50,
        // 35.25 and 36.00.
        assertEquals(
            mapOf("reason" to "grid_alignment", "reason_text" to "网格对不齐", "source_type" to "url",
                "source_url" to "https://x.example/p.png", "grid_size" to "70.50", "confirmed_x" to "35.25",
                "confirmed_y" to "36.00", "pattern_x" to "70.00", "pattern_y" to "70.00",
                "pattern_width" to "840.00", "pattern_height" to "700.00"),
            StubApiServer.reports.single(),
        )
        val bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        // With a bitmap, source_type is upload and the image field holds a number above 100.
        // source_url and the grid fields are absent.
        ApiClient.submitPerlerErrorReport(PerlerErrorReportReason.Other, "缺了一列", "content://local", bitmap, null)
        val upload = StubApiServer.reports.last()
        assertEquals(listOf("other", "缺了一列", "upload"), listOf(upload["reason"], upload["reason_text"], upload["source_type"]))
        assertTrue(upload["image"]!!.toInt() > 100 && "source_url" !in upload && "grid_size" !in upload)
    }

    @Test fun reportErrorsComeBackAsMessages() {
        // No link and no image: the stub refuses, and its message reaches the caller.
        assertEquals("缺少图纸图片", failure { ApiClient.submitPerlerErrorReport(PerlerErrorReportReason.ColorNumber, null, null, null, null) })
        // Under an unknown prefix the stub refuses the post, and the caller gets a fixed message.
        // The start in finally points the host back at the stub.
        System.setProperty("perler.api.host", "$base/missing")
        try {
            assertEquals("提交失败，请稍后重试", failure { ApiClient.submitPerlerErrorReport(PerlerErrorReportReason.Other, null, "http://x.example/a", null, null) })
        } finally {
            StubApiServer.start()
        }
        // Neither refused report was recorded.
        assertTrue(StubApiServer.reports.isEmpty())
    }

    @Test fun sharePageImagesResolveOnStub() = runBlocking {
        // The link is found inside surrounding share text. Each of the two images on the stub's
        // share page comes back in hd form with this suffix.
        val images = ApiClient.extractXhsImages("快来看这个图纸 $base/explore/6601 ，很好看")
        val tail = "?imageView2/2/w/2160/format/jpg/q/100"
        assertEquals(listOf("$base/images/pattern-b.png$tail", "$base/images/detail-2.png$tail"), images.map { it.hd })
        // The small form of the first image also loads from the stub.
        assertEquals(956, bitmapAt(images[0].small).width)
        // Text without a link fails with a message meant for the user.
        assertEquals("没找到链接，请粘贴包含小红书链接的分享文字", failure { ApiClient.extractXhsImages("没有链接") })
    }
}
