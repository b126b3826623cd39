package com.zenbedor.perler.ui.perler

import android.graphics.Bitmap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The correction job on the screen the tool opens: pick, select, move, make, rename, remove, confirm or cancel. */
@RunWith(RobolectricTestRunner::class)
class GridAdjustmentScreenTest {
    private val rule = createComposeRule()
    @get:Rule val host = composeHost(rule)

    private fun cell(x: Int, y: Int, label: String) = OCRBeadCell(x, y, label, 0xFF000000.toInt() or (x * 40 shl 16), true)
    private val buckets = listOf(
        OCRColorBucket("c", "C3", 0xFF0000FF.toInt(), listOf(cell(2, 1, "C3"))),
        OCRColorBucket("a", "A1", 0xFFFF0000.toInt(), listOf(cell(0, 0, "A1"), cell(1, 0, "A1"), cell(2, 0, "A1"))),
        OCRColorBucket("b", "B2", 0xFF00FF00.toInt(), listOf(cell(0, 1, "B2"), cell(1, 1, "B2"))),
    )
    private val unclassified = listOf(cell(0, 2, "?"), cell(1, 2, "?"))
    private var confirmed: Pair<List<OCRColorBucket>, List<OCRBeadCell>>? = null
    private var cancelled = false

    private fun show() = rule.setContent {
        GridAdjustmentScreen(Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888), GridData(10.0, 0.0, 0.0), buckets, unclassified,
            onCancel = { cancelled = true }, onConfirm = { b, u -> confirmed = b to u })
    }
    private fun text(t: String) = rule.onNodeWithText(t)
    // A bucket's single click waits out the double-tap (rename) window before it acts.
    private fun pick(t: String) = text(t).performClick().also { rule.mainClock.advanceTimeBy(500) }
    private fun tile(x: Int, y: Int) = rule.onNodeWithTag("cell:$x,$y")
    private fun inDialog(t: String) = rule.onNode(hasText(t) and hasAnyAncestor(isDialog()))
    private fun field() = rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))
    private fun left(n: SemanticsNodeInteraction) = n.getBoundsInRoot().left

    @Test
    fun correctsBucketsAndHandsThemBackOnConfirm() {
        show()
        // Largest bucket first, 未分类 with its count ahead of them.
        assertTrue(left(text("未分类 (2)")) < left(text("A1 (3)")))
        assertTrue(left(text("A1 (3)")) < left(text("B2 (2)")) && left(text("B2 (2)")) < left(text("C3 (1)")))
        pick("A1 (3)").assertIsSelected()
        text("已选 0 / 3").assertExists()
        text("全选").performClick(); text("已选 3 / 3").assertExists()
        text("清空选择").performClick(); text("已选 0 / 3").assertExists()
        tile(0, 0).performClick().assertIsSelected()
        // One drag event jumping from the first tile to the third still takes the one between.
        val step = left(tile(2, 0)) - left(tile(0, 0))
        tile(0, 0).performTouchInput { down(center); moveBy(Offset(step.toPx(), 0f)); up() }
        text("已选 3 / 3").assertExists()
        // A tap on a selected tile unselects it.
        tile(2, 0).performTouchInput { down(center); up() }
        tile(2, 0).assertIsNotSelected(); tile(1, 0).assertIsSelected()
        text("移到").performClick()
        inDialog("B2 (2)").performClick()
        text("A1 (1)").assertExists(); pick("B2 (4)")
        tile(0, 0).performClick()
        text("移到").performClick()
        inDialog("新建色号").performClick()
        field().performTextReplacement("d5")
        inDialog("D5").assertExists()
        inDialog("移到").performClick()
        text("D5 (1)").assertExists(); text("B2 (3)").assertExists()
        text("C3 (1)").performTouchInput { doubleClick() }
        inDialog("修改色号").assertExists()
        field().assertTextEquals("C3").performTextReplacement("e7")
        inDialog("确定").performClick()
        text("E7 (1)").assertExists()
        pick("A1 (1)")
        text("全选").performClick(); text("移除").performClick()
        text("未分类 (3)").assertExists(); text("A1 (1)").assertDoesNotExist()
        text("确认").performClick()

        val (outBuckets, outUnclassified) = confirmed!!
        assertEquals(mapOf("B2" to listOf("1,0", "0,1", "1,1"), "D5" to listOf("0,0"), "E7" to listOf("2,1")),
            outBuckets.associate { b -> b.label to b.cells.map(::cellKey) })
        assertTrue(outBuckets.all { b -> b.cells.all { it.label == b.label } })
        assertEquals(listOf("2,0", "0,2", "1,2"), outUnclassified.map(::cellKey))
        assertTrue(!cancelled)
    }

    @Test
    fun cancelAfterChangesHandsNothingBack() {
        show()
        pick("B2 (2)")
        text("全选").performClick(); text("移除").performClick()
        text("未分类 (4)").assertExists()
        text("取消").performClick()
        assertTrue(cancelled)
        assertNull(confirmed)
    }
}
