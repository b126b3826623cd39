package com.zenbedor.perler.ui.perler

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.isRoot
import androidx.test.core.app.ApplicationProvider
import com.zenbedor.perler.MainActivity
import com.zenbedor.perler.data.LocalStore
import com.zenbedor.perler.stubs.StubApiServer
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Temporary: a user's try of the tool, printing what shows. Not part of the suite.
@RunWith(RobolectricTestRunner::class)
class PerlerToolTryout {
    private val context: Context = ApplicationProvider.getApplicationContext()
    init { StubApiServer.start(); LocalStore.setPrivacyAgreed(context) }
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun texts(): List<String> = rule.onAllNodes(androidx.compose.ui.test.isRoot()).fetchSemanticsNodes().flatMap { root ->
        fun walk(n: androidx.compose.ui.semantics.SemanticsNode): List<String> =
            listOfNotNull(n.config.getOrNull(SemanticsProperties.Text)?.joinToString("|"), n.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString("|")?.let { "cd:$it" }) + n.children.flatMap { walk(it) }
        walk(root)
    }
    private fun shot(name: String) {
        rule.waitForIdle()
        val view = rule.activity.window.decorView
        val b = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888); view.draw(Canvas(b))
        File("target/tryout-$name.png").outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun tryIt() {
        LocalStore.recordHistory(context, StubApiServer.start() + "/images/pattern-a.png", "粉色爱心图纸", completed = false)
        rule.onAllNodesWithText("我的")[0].performClick()
        rule.onAllNodesWithText("拼豆历史")[0].performClick()
        rule.onAllNodesWithText("粉色爱心图纸")[0].performClick()
        repeat(12) { i ->
            Thread.sleep(5000); rule.waitForIdle()
            println("TRY t=${i * 5}: " + texts().joinToString(" ; "))
        }
        shot("1")
    }
}
