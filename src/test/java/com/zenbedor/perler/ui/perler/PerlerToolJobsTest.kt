package com.zenbedor.perler.ui.perler

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.provider.MediaStore
import android.view.WindowManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ApplicationProvider
import com.zenbedor.perler.MainActivity
import com.zenbedor.perler.data.LocalStore
import com.zenbedor.perler.stubs.StubApiServer
import java.io.File
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The bead tool's jobs, each done once through the app as a user would, against the stub server. */
@RunWith(RobolectricTestRunner::class)
class PerlerToolJobsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val base = StubApiServer.start()

    init {
        LocalStore.setPrivacyAgreed(context)
        StubApiServer.clearRecords()
        // The cache is one per process; each test has its own files directory.
        RecognitionCache::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun waitFor(text: String, substring: Boolean = false, timeout: Long = 180_000) =
        rule.waitUntil(timeout) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) = rule.onAllNodesWithText(text)[0].performClick()

    private fun stubImage(name: String) = File("stubs/data/images/$name").absoluteFile

    /** The source the tool keeps for a picked file: its private copy, named by content hash. */
    private fun pickedSource(name: String): String {
        val hash = MessageDigest.getInstance("SHA-256").digest(stubImage(name).readBytes()).joinToString("") { "%02x".format(it) }
        return Uri.fromFile(File(context.filesDir, "picked_images/$hash.image")).toString()
    }

    /** 制作 with no source, then the device picker returns [name]. */
    private fun openPicked(name: String = "pattern-b.png", awaitScan: Boolean = true) {
        click("制作")
        click("从相册选择图片")
        val activity = shadowOf(rule.activity)
        val request = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(stubImage(name))))
        if (awaitScan) {
            waitFor("共 7 种颜色")
            click("稍后")
        }
    }

    private fun labelsInScreenOrder(labels: List<String>) = labels
        .map { it to rule.onAllNodesWithText(it)[0].fetchSemanticsNode().boundsInRoot.left }
        .sortedBy { it.second }.map { it.first }

    private fun screenshot(): Bitmap {
        rule.waitForIdle()
        val view = rule.activity.window.decorView
        return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }

    @Test
    fun historyEntryOpensRemotePatternAndRecognisesItsBuckets() {
        LocalStore.recordHistory(context, "$base/images/pattern-a.png", "粉色爱心图纸", completed = false)
        click("我的")
        click("拼豆历史")
        click("粉色爱心图纸")
        waitFor("正在", substring = true, timeout = 20_000)
        waitFor("共 5 种颜色")
        listOf("A4" to "66", "B12" to "5", "D7" to "4", "H7" to "2", "K6" to "1").forEach { (label, count) ->
            rule.onNodeWithText(label).assertExists()
            rule.onAllNodesWithText(count).fetchSemanticsNodes().isNotEmpty().let(::assertTrue)
        }
    }

    @Test
    fun pickingAnImageOpensItAndABrokenOneShowsTheError() {
        openPicked()
        listOf("E2", "F8", "G14", "M5", "P9", "R3", "T6").forEach { rule.onNodeWithText(it).assertExists() }
        rule.activity.onBackPressedDispatcher.onBackPressed()
        openPicked("../notes.json", awaitScan = false)
        waitFor("图片加载失败")
        rule.onNodeWithText("重试").assertExists()
    }

    @Test
    fun viewPansZoomsAndSwitchesGridAndRealSize() {
        openPicked()
        val before = screenshot()
        rule.onRoot().performTouchInput { swipe(center, center + Offset(120f, 60f), 300) }
        assertFalse("panning moves the pattern", before.sameAs(screenshot()))
        click("网格")
        rule.onAllNodesWithText("网格")[0].assertIsNotSelected()
        click("网格")
        rule.onAllNodesWithText("网格")[0].assertIsSelected()
        click("10x10")
        rule.onNodeWithText("5x5").assertExists()
        val colour = GridDisplayColor.Yellow
        click("线色${colour.title}")
        rule.onNodeWithText("线色${colour.next.title}").assertExists()
        val unshifted = screenshot()
        click("网格右移")
        assertFalse("the grid moves by a cell", unshifted.sameAs(screenshot()))
        assertEquals(1, RecognitionCache.get(context).load(pickedSource("pattern-b.png"))!!.gridOffsetStepsX)
        click("100%")
        rule.onNodeWithText("100%").assertIsSelected()
    }

    @Test
    fun bucketsSortAndHighlight() {
        openPicked()
        val labels = listOf("E2", "F8", "G14", "M5", "P9", "R3", "T6")
        assertEquals(listOf("E2", "F8", "R3", "P9", "G14", "M5", "T6"), labelsInScreenOrder(labels))
        click(ColorBucketSortMode.Count.title)
        assertEquals(labels, labelsInScreenOrder(labels))
        val plain = screenshot()
        click("R3")
        rule.onNodeWithText("遮罩透明度").assertExists()
        assertFalse("the mask covers the other cells", plain.sameAs(screenshot()))
        click("R3")
        rule.onNodeWithText("遮罩透明度").assertDoesNotExist()
    }

    @Test
    fun promptSwitchesToRecognisedView() {
        openPicked(awaitScan = false)
        waitFor("查看识别图")
        val original = screenshot()
        click("查看识别图")
        rule.onNodeWithText(PaperDisplayMode.Recognized.title).assertIsSelected()
        assertFalse(original.sameAs(screenshot()))
        click(PaperDisplayMode.Original.title)
        rule.onNodeWithText(PaperDisplayMode.Original.title).assertIsSelected()
    }

    @Test
    fun reopeningUsesTheCacheAndReRunScansAgain() {
        val source = pickedSource("pattern-b.png")
        RecognitionCache.get(context).save(source, OCRScanResult(
            listOf(OCRColorBucket(label = "Z9", representativeColor = 0xFF112233.toInt(), cells = listOf(OCRBeadCell(0, 0, "Z9", 0, true)))),
            emptyList(), GridData(72.0, 72.0, 72.0), PatternRect(72.0, 72.0, 936.0, 792.0),
        ))
        openPicked(awaitScan = false)
        waitFor("Z9", timeout = 20_000)
        rule.onNodeWithText("共 1 种颜色").assertExists()
        click("稍后")
        click("重新识别")
        click("取消")
        rule.onNodeWithText("Z9").assertExists()
        click("重新识别")
        click("确定")
        waitFor("共 7 种颜色")
        assertEquals(7, RecognitionCache.get(context).load(source)!!.buckets.size)
    }

    @Test
    fun errorReportsAreSentAndOpenTheAdjustments() {
        openPicked()
        click("报错")
        click(PerlerErrorReportReason.Other.title)
        rule.onNodeWithText("请描述识别的问题").performTextInput("颜色不对")
        click("提交")
        waitFor("已提交，感谢反馈", timeout = 20_000)
        click("知道了")
        val other = StubApiServer.reports.last()
        assertEquals("other", other["reason"])
        assertEquals("颜色不对", other["reason_text"])
        assertEquals("upload", other["source_type"])

        click("报错")
        click(PerlerErrorReportReason.GridAlignment.title)
        waitFor("已提交，感谢反馈", timeout = 20_000)
        click("知道了")
        assertEquals("grid_alignment", StubApiServer.reports.last()["reason"])
        click("下一步")
        click("确认")
        // The confirmed grid and area are scanned again, which ends in the prompt.
        waitFor("查看识别图")
        click("稍后")
        rule.onNodeWithText("共 7 种颜色").assertExists()

        click("报错")
        click(PerlerErrorReportReason.ColorNumber.title)
        waitFor("色号校正")
        rule.waitUntil(20_000) { StubApiServer.reports.size == 3 }
        click("取消")
        rule.onNodeWithText("色号校正").assertDoesNotExist()
    }

    @Test
    fun mirrorFlipsTheViewAndBackAgain() {
        openPicked()
        val plain = screenshot()
        click("镜像")
        rule.onNodeWithText("镜像").assertIsSelected()
        assertFalse(plain.sameAs(screenshot()))
        click("镜像")
        assertTrue("mirroring twice restores the view", plain.sameAs(screenshot()))
    }

    @Test
    fun generatedPatternIsSavedToTheGallery() {
        openPicked()
        click("生成图纸")
        rule.waitUntil(20_000) { rule.onAllNodesWithText("保存到相册").fetchSemanticsNodes().isNotEmpty() }
        click("保存到相册")
        waitFor("已保存到相册", timeout = 30_000)
        val insert = shadowOf(context.contentResolver).insertStatements.last()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.uri)
        assertEquals("image/png", insert.contentValues.getAsString(MediaStore.Images.Media.MIME_TYPE))
    }

    @Test
    fun fullScreenLockAndKeepScreenOnAreRestoredOnLeave() {
        openPicked()
        val window = rule.activity.window
        fun flag(f: Int) = window.attributes.flags and f != 0
        assertTrue(flag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON))
        click("全屏")
        rule.waitForIdle()
        assertTrue(flag(WindowManager.LayoutParams.FLAG_FULLSCREEN))
        rule.onNodeWithText("报错").assertDoesNotExist()
        click("退出全屏")
        click("锁定")
        rule.onNodeWithText("重新识别").assertDoesNotExist()
        click("解锁")
        rule.onNodeWithContentDescription("返回").performClick()
        rule.waitForIdle()
        rule.onNodeWithText("制作").assertExists()
        assertFalse(flag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON))
        assertFalse(flag(WindowManager.LayoutParams.FLAG_FULLSCREEN))
        assertFalse(window.decorView.keepScreenOn)
    }

    @Test
    fun historyRecordsOpenSessionAndCompletionWithConfetti() {
        openPicked()
        val source = pickedSource("pattern-b.png")
        assertEquals(source, LocalStore.histories(context).first().source)
        click("完成")
        rule.onNodeWithText("恭喜完成！").assertExists()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("恭喜完成！").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("制作").assertExists()
        val entry = LocalStore.histories(context).first()
        assertEquals(source, entry.source)
        assertTrue(entry.completed)
    }
}
