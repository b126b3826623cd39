/*
 * Seeds a recognition result for pattern-b into RecognitionCache, then opens the colour-code
 * correction screen from MainActivity's bead tool and edits the buckets through taps, a drag,
 * dialogs and a double tap. The cache key must be the URI of the tool's private copy of the picked
 * file, so init derives it from the image's SHA-256. openCorrection answers the picker through
 * Robolectric's shadow activity and waits first for the tool, then for the correction screen. One
 * test checks that 确认 writes the edits back to the cache; the other checks that 取消 leaves the
 * cached result as it was.
 */
package com.zenbedor.perler.ui.perler

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.zenbedor.perler.MainActivity
import com.zenbedor.perler.data.LocalStore
import com.zenbedor.perler.resetComposeUiDispatcher
import com.zenbedor.perler.stubs.StubApiServer
import java.io.File
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The colour-code correction job, opened from the bead tool by reporting 色号识别不完全 on a picked
 * pattern whose recognition (seeded into the cache, so no OCR run) has misread cells.
 */
// Wide enough that every bucket chip of the correction screen's top row is on screen at once.
@Config(qualifiers = "w640dp-h800dp")
@RunWith(RobolectricTestRunner::class)
class GridAdjustmentScreenTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val image = File("stubs/data/images/pattern-b.png").absoluteFile
    private val source: String
    init {
        resetComposeUiDispatcher()
        StubApiServer.start()
        LocalStore.setPrivacyAgreed(context)
        // Nulls RecognitionCache's static instance field by reflection, so no cache object from an
        // earlier test in this JVM is reused.
        RecognitionCache::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // The tool keeps a picked file as a private copy named by its content hash.
        val hash = MessageDigest.getInstance("SHA-256").digest(image.readBytes()).joinToString("") { "%02x".format(it) }
        // The hash is lower-case hex with two digits per byte; if this name differs from the
        // tool's copy, the seed is not found under this key.
        source = Uri.fromFile(File(context.filesDir, "picked_images/$hash.image")).toString()
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun text(t: String) = rule.onNodeWithText(t)
    /**
     * Takes the first match for texts that show more than once, such as 移到, which appears both on
     * the screen and in its dialog.
     */
    private fun click(t: String) = rule.onAllNodesWithText(t)[0].performClick()
    // A bucket's single click waits out the double-tap (rename) window before it acts.
    private fun pick(t: String) = text(t).performClick().also { rule.mainClock.advanceTimeBy(500) }
    private fun tile(x: Int, y: Int) = rule.onNodeWithTag("cell:$x,$y")
    /**
     * Restricted to dialogs, so a dialog entry such as E2 (2) is not confused with the bucket chip
     * that has the same text.
     */
    private fun inDialog(t: String) = rule.onNode(hasText(t) and hasAnyAncestor(isDialog()))
    private fun field() = rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))
    private fun left(n: SemanticsNodeInteraction) = n.getBoundsInRoot().left
    /**
     * Maps each label to "x,yLABEL" strings per bucket, plus "?" to the unclassified keys; the !!
     * fails the test if the cache holds no result.
     */
    private fun layout(result: OCRScanResult?) =
        result!!.buckets.associate { b -> b.label to b.cells.map { "${cellKey(it)}${it.label}" } } + ("?" to result.unclassified.map(::cellKey))

    /** Picks pattern-b in the tool, then reports 色号识别不完全, which opens the correction screen. */
    private fun openCorrection() {
        // Reads the varargs as x, y pairs: cells("F8", 3, 0, 4, 0, 5, 0) gives (3,0), (4,0) and
        // (5,0), all one grey and not confident.
        fun cells(label: String, vararg xy: Int) = xy.toList().chunked(2).map { (x, y) -> OCRBeadCell(x, y, label, 0xFFCCCCCC.toInt(), false) }
        // Three buckets of 2, 3 and 2 cells plus three unclassified cells; the three buckets are
        // why the tool shows 共 3 种颜色.
        RecognitionCache.get(context).save(source, OCRScanResult(
            listOf(
                OCRColorBucket(label = "E2", representativeColor = 0xFFFFD8A8.toInt(), cells = cells("E2", 0, 0, 1, 0)),
                OCRColorBucket(label = "F8", representativeColor = 0xFFC8F0E8.toInt(), cells = cells("F8", 3, 0, 4, 0, 5, 0)),
                OCRColorBucket(label = "M6", representativeColor = 0xFFF0F0B0.toInt(), cells = cells("M6", 0, 4, 1, 4)),
            ),
            cells("?", 2, 0, 8, 0, 9, 0), GridData(72.0, 72.0, 72.0), PatternRect(72.0, 72.0, 936.0, 792.0),
        ))
        click("制作")
        click("从相册选择图片")
        val activity = shadowOf(rule.activity)
        // Robolectric holds the picker intent, and answering it with the stub image as data hands
        // that file to the tool.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        rule.waitUntil(20_000) { rule.onAllNodesWithText("共 3 种颜色").fetchSemanticsNodes().isNotEmpty() }
        click("稍后")
        click("报错")
        click(PerlerErrorReportReason.ColorNumber.title)
        rule.waitUntil(20_000) { rule.onAllNodesWithText("色号校正").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun correctedBucketsReachTheToolAndItsCache() {
        openCorrection()
        // 未分类 first, then the buckets largest first, each with its count.
        assertTrue(left(text("未分类 (3)")) < left(text("F8 (3)")) && left(text("F8 (3)")) < left(text("E2 (2)")))
        pick("F8 (3)").assertIsSelected()
        tile(3, 0).performClick().assertIsSelected()
        text("已选 1 / 3").assertExists()
        click("移到")
        inDialog("E2 (2)").performClick()
        // Moving (3,0) takes E2 from 2 to 3 cells and F8 from 3 to 2.
        text("E2 (3)").assertExists(); text("F8 (2)").assertExists()
        // Drag from a selected tile across the next one; the new bucket's label is typed in lower case.
        pick("未分类 (3)")
        tile(8, 0).performClick()
        // The tile pitch in Dp comes from two neighbouring tiles, and the drag moves exactly one
        // pitch, from the centre of (8,0) to the centre of (9,0), converted to px inside the touch
        // scope.
        val step = left(tile(9, 0)) - left(tile(8, 0))
        tile(8, 0).performTouchInput { down(center); moveBy(Offset(step.toPx(), 0f)); up() }
        text("已选 2 / 3").assertExists()
        click("移到")
        inDialog("新建色号").performClick()
        field().performTextReplacement("g14")
        field().assertTextEquals("G14")
        inDialog("移到").performClick()
        // Moving (8,0) and (9,0) out takes 未分类 from 3 to 1.
        text("G14 (2)").assertExists(); text("未分类 (1)").assertExists()
        // A double tap renames the bucket.
        text("M6 (2)").performTouchInput { doubleClick() }
        field().assertTextEquals("M6").performTextReplacement("m5")
        inDialog("确定").performClick()
        pick("F8 (2)")
        click("全选"); text("已选 2 / 2").assertExists()
        click("清空选择"); text("已选 0 / 2").assertExists()
        tile(4, 0).performClick()
        click("移除")
        // F8 kept (4,0) and (5,0) after the first move; removing (4,0) leaves it 1 cell and takes
        // 未分类 to 2.
        text("F8 (1)").assertExists(); text("未分类 (2)").assertExists()
        click("确认")

        // E2, F8, M5 and G14 make four colours once the tool takes the confirmed result.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("共 4 种颜色").fetchSemanticsNodes().isNotEmpty() }
        // Moved and removed cells sit in row-then-column order: (3,0) follows E2's (0,0) and
        // (1,0), and (4,0) follows (2,0) among the unclassified.
        assertEquals(mapOf(
            "E2" to listOf("0,0E2", "1,0E2", "3,0E2"), "F8" to listOf("5,0F8"), "M5" to listOf("0,4M5", "1,4M5"),
            "G14" to listOf("8,0G14", "9,0G14"), "?" to listOf("2,0", "4,0"),
        ), layout(RecognitionCache.get(context).load(source)))
    }

    @Test
    fun cancelAfterChangesLeavesTheResultAsItWas() {
        openCorrection()
        val before = layout(RecognitionCache.get(context).load(source))
        pick("F8 (3)")
        // Removing all three F8 cells takes 未分类 from 3 to 6.
        click("全选"); click("移除")
        text("未分类 (6)").assertExists()
        click("取消")
        rule.onNodeWithText("色号校正").assertDoesNotExist()
        text("共 3 种颜色").assertExists()
        assertEquals(before, layout(RecognitionCache.get(context).load(source)))
    }
}
