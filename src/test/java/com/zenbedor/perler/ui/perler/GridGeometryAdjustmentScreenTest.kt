package com.zenbedor.perler.ui.perler

import android.graphics.Bitmap
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.zenbedor.perler.resetComposeUiDispatcher
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The grid and area screen that a grid or area error report opens from the bead tool. */
@RunWith(RobolectricTestRunner::class)
class GridGeometryAdjustmentScreenTest {
    init { resetComposeUiDispatcher() }
    private val rule = createComposeRule()
    @get:Rule val host = composeHost(rule)

    @Test
    fun anAreaOneCellWideAtTheBorderStaysInsideTheImageWithLargerCells() {
        var confirmed: PatternRect? = null
        rule.setContent {
            GridGeometryAdjustmentScreen(
                Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888),
                GridData(10.0, 0.0, 0.0),
                PatternRect(190.0, 0.0, 200.0, 200.0),
                onCancel = {},
            ) { _, rect -> confirmed = rect }
        }
        // The 5 x 5 box is moved left so that larger cells fit, then the cells grow to 13 px.
        repeat(27) { rule.onNodeWithContentDescription("左移").performClick() }
        repeat(3) { rule.onNodeWithContentDescription("放大格子").performClick() }
        rule.onNodeWithText("单格宽度 13.0 px").assertExists()
        rule.onNodeWithText("下一步").performClick()
        rule.onNodeWithText("确认").performClick()
        // One 13 px cell at the right border.
        assertEquals(listOf(187.0, 200.0), listOf(confirmed!!.left, confirmed!!.right))
    }
}
