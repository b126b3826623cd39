/*
 * Drives MainActivity under Robolectric through each job of the bead tool the way a user would,
 * and checks the result on screen, in the window flags, in RecognitionCache, in LocalStore and in
 * what StubApiServer recorded. Most tests open a pattern through openPattern, which records a
 * history entry and then taps through to it, or through openPicked, which answers the device
 * picker with a file. awaitScan waits for the end of the scan and dismisses its prompt. Pixel
 * checks compare screenshot() crops taken before and after a tap. The init block resets the shared
 * state before the rule launches the activity.
 */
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
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ApplicationProvider
import com.zenbedor.perler.MainActivity
import com.zenbedor.perler.data.LocalStore
import com.zenbedor.perler.resetComposeUiDispatcher
import com.zenbedor.perler.stubs.StubApiServer
import java.io.File
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The bead tool's jobs, each done once through the app as a user would, against the stub server. */
@RunWith(RobolectricTestRunner::class)
class PerlerToolJobsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The base address that openPattern builds remote sources on; the cache entry seeded in
     * reopeningUsesTheCacheAndReRunScansAgain uses it too, so the tool finds that entry.
     */
    private val base = StubApiServer.start()

    /**
     * Property initialisers and init run in declaration order, so this runs before the rule below
     * is created and before the activity starts. Each test therefore begins with privacy agreed,
     * no recorded requests or reports, and no cache instance left over from an earlier test's
     * files directory.
     */
    init {
        resetComposeUiDispatcher()
        LocalStore.setPrivacyAgreed(context)
        StubApiServer.clearRecords()
        // The cache is one per process; each test has its own files directory.
        RecognitionCache::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /**
     * The activity is launched by this rule before each test body runs, after the state set in
     * init is already in place.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Polls the semantics tree until a node's text matches (or contains the text when substring is
     * true). The default of 180 s leaves room for a full scan. On timeout the failure is rethrown
     * as an AssertionError that carries shown(), so the report lists what was on screen instead.
     */
    private fun waitFor(text: String, substring: Boolean = false, timeout: Long = 180_000) = runCatching {
        rule.waitUntil(timeout) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    }.getOrElse { throw AssertionError("no \"$text\" on screen: ${shown()}", it) }

    /** Tool chips may sit beyond the screen edge in their scrolling row; a user scrolls to them first. */
    private fun click(text: String) = rule.onAllNodesWithText(text)[0].apply { runCatching { performScrollTo() } }.performClick()

    /** Every text and description on screen, to tell what showed when a check fails. */
    private fun shown(): String = rule.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { root ->
        fun walk(n: SemanticsNode): List<String> = listOfNotNull(n.config.getOrNull(SemanticsProperties.Text)?.joinToString("|")) + n.children.flatMap(::walk)
        // The walk is depth first from each root. A node whose Text holds several parts (merged
        // children) shows them joined by "|", the same form bucketChip returns.
        walk(root)
    }.joinToString(" ; ")

    /**
     * Resolved against the test run's working directory; it is made absolute so Uri.fromFile gives
     * a full file Uri for the picker result.
     */
    private fun stubImage(name: String) = File("stubs/data/images/$name").absoluteFile

    /** The source the tool keeps for a picked file: its private copy, named by content hash. */
    private fun pickedSource(name: String): String {
        // SHA-256 of the file's bytes, as lowercase hex with two digits per byte, which gives 64
        // characters.
        val hash = MessageDigest.getInstance("SHA-256").digest(stubImage(name).readBytes()).joinToString("") { "%02x".format(it) }
        // The result is compared with the source that LocalStore records after a pick, which is
        // this private copy and not the picked file's own Uri.
        return Uri.fromFile(File(context.filesDir, "picked_images/$hash.image")).toString()
    }

    /** A history entry of the stub's image [name], opened from 我的 → 拼豆历史. Returns its source. */
    private fun openPattern(name: String = "pattern-b.png", awaitScan: Boolean = true): String {
        // A remote source on StubApiServer; the same string keys both the history entry and the
        // RecognitionCache entry.
        val source = "$base/images/$name"
        // The entry is written directly into LocalStore with completed = false, so it shows in the
        // history list without a first visit through the UI.
        LocalStore.recordHistory(context, source, "图纸 $name", completed = false)
        click("我的")
        click("拼豆历史")
        // The last node with the title is tapped, in case the title is shown more than once.
        rule.onAllNodesWithText("图纸 $name").onLast().performClick()
        if (awaitScan) awaitScan()
        return source
    }

    /** 制作 with no source, then the device picker returns [name]. */
    private fun openPicked(name: String) {
        click("制作")
        click("从相册选择图片")
        // Robolectric's shadow captures the intent the app started for a result, instead of
        // showing a real picker.
        val activity = shadowOf(rule.activity)
        val request = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        // Answers as a picker would, with RESULT_OK and the stub image's file Uri as data.
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(stubImage(name))))
    }

    /** A scan ends with the prompt offering the recognised view; it is put off. */
    private fun awaitScan() {
        // The prompt offering "查看识别图" appears once a scan ends; waiting for it is how tests know
        // recognition is done.
        waitFor("查看识别图")
        // "稍后" dismisses the prompt and leaves the view as it was.
        click("稍后")
    }

    /** The bucket chips laid out so far (a lazy row lays out only what fits), left to right. */
    private fun labelsInScreenOrder(labels: List<String>) = labels
        .mapNotNull { label -> rule.onAllNodesWithText(label).fetchSemanticsNodes().firstOrNull()?.let { label to it.boundsInRoot.left } }
        .sortedBy { it.second }.map { it.first }

    /** The pattern area as drawn (above the tool row, whose own scrolling is not the pattern's). */
    private fun screenshot(): Bitmap {
        // Waits until the last tap has been recomposed and drawn before capturing.
        rule.waitForIdle()
        val view = rule.activity.window.decorView
        // The whole decor view is drawn into an ARGB_8888 bitmap of its own size.
        val full = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        // The top of the first node titled with the Original mode marks where the tool row starts.
        // Cropping to rows 0 until that y keeps the row's own scrolling out of sameAs comparisons.
        val rowTop = rule.onAllNodesWithText(PaperDisplayMode.Original.title)[0].fetchSemanticsNode().positionInRoot.y.toInt()
        return Bitmap.createBitmap(full, 0, 0, full.width, rowTop)
    }

    /** The bucket chip of [label] brought into view, as its merged "label|count" text. */
    private fun bucketChip(label: String): String {
        // The last node that can scroll to an index is taken as the bucket row, and it is scrolled
        // until the chip with this label is composed.
        rule.onAllNodes(hasScrollToIndexAction()).onLast().performScrollToNode(hasText(label))
        // The chip's merged Text parts joined by "|", for example "A4|66" for label A4 with 66
        // beads.
        return rule.onNodeWithText(label).fetchSemanticsNode().config[SemanticsProperties.Text].joinToString("|")
    }

    @Test
    fun historyEntryOpensRemotePatternAndRecognisesItsBuckets() {
        // With awaitScan = false here, the wait for the prompt is done on the next line instead of
        // inside openPattern.
        openPattern("pattern-a.png", awaitScan = false)
        awaitScan()
        // The image's own colours and bead counts (stubs/data/README-ids.txt).
        listOf("A4" to 66, "B12" to 5, "D7" to 4, "H7" to 2, "K6" to 1).forEach { (label, count) ->
            assertEquals("$label|$count", bucketChip(label))
        }
        // shown() is passed as the message so that a failure lists the screen's texts.
        assertTrue(shown(), shown().contains("共 5 种颜色"))
    }

    @Test
    fun brokenSourceShowsTheErrorAndPickingAnImageOpensIt() {
        // StubApiServer has no such image, so loading fails. The 20 s timeout is shorter than a
        // scan because no recognition runs.
        openPattern("missing.png", awaitScan = false)
        waitFor("图片请求失败", substring = true, timeout = 20_000)
        rule.onNodeWithText("重试").assertExists()
        // Two back presses leave the failed tool before the 制作 path is tried with a picked file.
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.activity.onBackPressedDispatcher.onBackPressed()
        openPicked("pattern-b.png")
        awaitScan()
        // The newest history entry's source is the private content-hash copy computed by
        // pickedSource.
        assertEquals(pickedSource("pattern-b.png"), LocalStore.histories(context).first().source)
    }

    @Test
    fun viewPansZoomsAndSwitchesGridAndRealSize() {
        val source = openPattern()
        val before = screenshot()
        // A 300 ms drag from the centre by (120, 60) pixels, which must shift the cropped pattern
        // area.
        rule.onRoot().performTouchInput { swipe(center, center + Offset(120f, 60f), 300) }
        assertFalse("panning moves the pattern", before.sameAs(screenshot()))
        click("网格")
        // The grid starts shown, so the first tap deselects the chip and the second selects it
        // again.
        rule.onAllNodesWithText("网格")[0].assertIsNotSelected()
        click("网格")
        rule.onAllNodesWithText("网格")[0].assertIsSelected()
        // The grid chip cycles its size; tapping "10x10" leaves a "5x5" chip in its place.
        click("10x10")
        rule.onNodeWithText("5x5").assertExists()
        val colour = GridDisplayColor.Yellow
        click("线色${colour.title}")
        // The line colour chip shows the current colour, and a tap moves it to GridDisplayColor's
        // next.
        rule.onNodeWithText("线色${colour.next.title}").assertExists()
        val unshifted = screenshot()
        click("网格右移")
        assertFalse("the grid moves by a cell", unshifted.sameAs(screenshot()))
        // The grid shift is stored with the scan result in the cache; one tap right from an
        // unshifted grid gives 1 step.
        assertEquals(1, RecognitionCache.get(context).load(source)!!.gridOffsetStepsX)
        click("100%")
        rule.onNodeWithText("100%").assertIsSelected()
    }

    @Test
    fun bucketsSortAndHighlight() {
        val source = openPattern()
        // The buckets the scan stored under this source are the reference for the expected chip
        // orders.
        val buckets = RecognitionCache.get(context).load(source)!!.buckets
        val labels = buckets.map { it.label }
        // The row keeps its first chip in view across a re-sort, so what shows is a run of the order.
        val byCount = labelsInScreenOrder(labels)
        // windowed(n) over the full expected order holds every run of n labels. For example, if
        // the order is A, B, C, D and the row shows B, C, then [B, C] is among the windows and the
        // check passes.
        assertTrue(byCount.toString(), buckets.sortedForDisplay(ColorBucketSortMode.Count).map { it.label }.windowed(byCount.size).contains(byCount))
        // The chip carries the title of the sort in force; tapping it switches to label order,
        // which is what the next check expects.
        click(ColorBucketSortMode.Count.title)
        val byLabel = labelsInScreenOrder(labels)
        assertTrue(byLabel.toString(), buckets.sortedForDisplay(ColorBucketSortMode.Label).map { it.label }.windowed(byLabel.size).contains(byLabel))
        assertNotEquals(byCount, byLabel)
        val plain = screenshot()
        // Tapping a bucket chip highlights that colour and brings up the "遮罩透明度" slider; a second
        // tap clears both.
        click(labels.first())
        rule.onNodeWithText("遮罩透明度").assertExists()
        assertFalse("the mask covers the other cells", plain.sameAs(screenshot()))
        click(labels.first())
        rule.onNodeWithText("遮罩透明度").assertDoesNotExist()
    }

    @Test
    fun promptSwitchesToRecognisedView() {
        openPattern(awaitScan = false)
        waitFor("查看识别图")
        val original = screenshot()
        click("查看识别图")
        // The prompt's action switches the display mode chip to Recognized.
        rule.onNodeWithText(PaperDisplayMode.Recognized.title).assertIsSelected()
        assertFalse(original.sameAs(screenshot()))
        click(PaperDisplayMode.Original.title)
        rule.onNodeWithText(PaperDisplayMode.Original.title).assertIsSelected()
    }

    @Test
    fun reopeningUsesTheCacheAndReRunScansAgain() {
        // A single Z9 bucket is saved under exactly the source openPattern will use, so the tool
        // shows it from the cache before any scan finishes.
        RecognitionCache.get(context).save("$base/images/pattern-b.png", OCRScanResult(
            listOf(OCRColorBucket(label = "Z9", representativeColor = 0xFF112233.toInt(), cells = listOf(OCRBeadCell(0, 0, "Z9", 0, true)))),
            emptyList(), GridData(72.0, 72.0, 72.0), PatternRect(72.0, 72.0, 936.0, 792.0),
        ))
        val source = openPattern(awaitScan = false)
        waitFor("Z9", timeout = 20_000)
        rule.onNodeWithText("共 1 种颜色").assertExists()
        // A scan still runs after the cached result is shown and ends with the prompt.
        awaitScan()
        click("重新识别")
        // Cancelling the confirmation leaves the cached Z9 result on screen.
        click("取消")
        rule.onNodeWithText("Z9").assertExists()
        click("重新识别")
        click("确定")
        awaitScan()
        rule.onNodeWithText("Z9").assertDoesNotExist()
        // A confirmed re-scan replaces the cached result, so the first stored bucket is no longer
        // Z9.
        assertNotEquals("Z9", RecognitionCache.get(context).load(source)!!.buckets.first().label)
    }

    @Test
    fun errorReportsAreSentAndOpenTheAdjustments() {
        val source = openPattern()
        click("报错")
        click(PerlerErrorReportReason.Other.title)
        rule.onNodeWithText("请描述识别的问题").performTextInput("颜色不对")
        click("提交")
        waitFor("已提交，感谢反馈", timeout = 20_000)
        click("知道了")
        // The newest report StubApiServer received, read as a map of field names to values.
        val other = StubApiServer.reports.last()
        // An Other report carries the typed text and the remote source as a url-type source.
        assertEquals(listOf("other", "颜色不对", "url", source), listOf("reason", "reason_text", "source_type", "source_url").map { other[it] })

        click("报错")
        click(PerlerErrorReportReason.GridAlignment.title)
        waitFor("已提交，感谢反馈", timeout = 20_000)
        click("知道了")
        assertEquals("grid_alignment", StubApiServer.reports.last()["reason"])
        // After the grid alignment report, "下一步" and "确认" step through the grid adjustment that
        // follows it.
        click("下一步")
        click("确认")
        // The confirmed grid and area are scanned again, which ends in the prompt.
        awaitScan()

        click("报错")
        click(PerlerErrorReportReason.ColorNumber.title)
        waitFor("色号校正")
        // The colour number report is only awaited here, after the "色号校正" screen is already shown;
        // it must be the third report.
        rule.waitUntil(20_000) { StubApiServer.reports.size == 3 }
        click("取消")
        rule.onNodeWithText("色号校正").assertDoesNotExist()
    }

    @Test
    fun mirrorFlipsTheViewAndBackAgain() {
        openPattern()
        val plain = screenshot()
        click("镜像")
        rule.onNodeWithText("镜像").assertIsSelected()
        assertFalse(plain.sameAs(screenshot()))
        click("镜像")
        assertTrue("mirroring twice restores the view", plain.sameAs(screenshot()))
    }

    @Test
    fun generatedPatternIsSavedToTheGallery() {
        openPattern()
        click("生成图纸")
        click("保存到相册")
        waitFor("已保存到相册", timeout = 30_000)
        val insert = shadowOf(context.contentResolver).insertStatements.last()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.uri)
        assertEquals("image/png", insert.contentValues.getAsString(MediaStore.Images.Media.MIME_TYPE))
    }

    @Test
    fun fullScreenLockAndKeepScreenOnAreRestoredOnLeave() {
        openPattern()
        val window = rule.activity.window
        // True when every bit of f is set in the window's flags.
        fun flag(f: Int) = window.attributes.flags and f != 0
        // Opening the tool alone sets FLAG_KEEP_SCREEN_ON.
        assertTrue(flag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON))
        click("全屏")
        rule.waitForIdle()
        assertTrue(flag(WindowManager.LayoutParams.FLAG_FULLSCREEN))
        // Fullscreen hides the tool's action row, including "报错".
        rule.onNodeWithText("报错").assertDoesNotExist()
        click("退出全屏")
        click("锁定")
        // While locked, the tool's actions such as "重新识别" are hidden.
        rule.onNodeWithText("重新识别").assertDoesNotExist()
        click("解锁")
        // The last node described "返回" is the tool's own back control; leaving must clear every
        // flag set while in the tool.
        rule.onAllNodesWithContentDescription("返回").onLast().performClick()
        rule.waitForIdle()
        rule.onNodeWithText("重新识别").assertDoesNotExist()
        assertFalse(flag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON))
        assertFalse(flag(WindowManager.LayoutParams.FLAG_FULLSCREEN))
        assertFalse(window.decorView.keepScreenOn)
    }

    @Test
    fun historyRecordsOpenSessionAndCompletionWithConfetti() {
        val source = openPattern()
        // The clock is held so the celebration can be seen before the screen goes back.
        rule.mainClock.autoAdvance = false
        click("完成")
        rule.mainClock.advanceTimeBy(500)
        rule.onNodeWithText("恭喜完成！").assertExists()
        // This brings the total to 2500 ms, by which time the celebration has gone and the tool
        // has been left.
        rule.mainClock.advanceTimeBy(2000)
        rule.onNodeWithText("恭喜完成！").assertDoesNotExist()
        rule.onNodeWithText("重新识别").assertDoesNotExist()
        val entry = LocalStore.histories(context).first()
        assertEquals(source, entry.source)
        assertTrue(entry.completed)
    }
}
