/*
 * Drives the 我的 tab's 小红书 import overlay in MainActivity against StubApiServer. A text without a
 * link must show an error. A share text pasted from the clipboard must then list the page's
 * images, and choosing one must open the tool and fetch that image. The rule order starts the
 * server and agrees privacy before the activity launches.
 */
package com.zenbedor.perler.ui.xhs

import com.zenbedor.perler.resetComposeUiDispatcher
import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zenbedor.perler.MainActivity
import com.zenbedor.perler.data.LocalStore
import com.zenbedor.perler.stubs.StubApiServer
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The 小红书 import overlay from the 我的 tab, against the stub's share page. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h1000dp")
class XhsImportTest {
    init { resetComposeUiDispatcher() }
    /**
     * Order 0 makes this run before the activity rule at order 1, so the app starts with the
     * server running and privacy agreed.
     */
    @get:Rule(order = 0) val app = object : ExternalResource() {
        override fun before() { StubApiServer.start(); LocalStore.setPrivacyAgreed(ApplicationProvider.getApplicationContext()) }
    }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Polls for up to 15 s and fails the test when the text never appears.
     */
    private fun waitFor(text: String) = rule.waitUntil(15_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun textWithoutLinkShowsTheErrorAndPastedShareLinkShowsImagesWhoseChoiceOpensTheTool() {
        // start is called again here for the base address that goes into the share text.
        val base = StubApiServer.start()
        rule.onNodeWithText("我的").performClick()
        rule.onNodeWithText("从小红书链接导入").performClick()
        rule.onNodeWithText("如何获取图纸链接").performClick()
        rule.onNodeWithText("知道了").performClick().assertDoesNotExist()

        rule.onNode(hasSetTextAction()).performTextInput("这个图纸太好看了")
        rule.onNodeWithText("识别链接图片").performClick()
        waitFor("没找到链接，请粘贴包含小红书链接的分享文字")

        // The clipboard is set on the UI thread, with a share text that embeds the server's
        // /explore/6601 page amid other words.
        rule.runOnUiThread {
            rule.activity.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText(null, "看看这个图纸 $base/explore/6601 复制后打开"))
        }
        // Pasting replaces the input and clears the earlier error.
        rule.onNodeWithText("粘贴").performClick()
        rule.onNodeWithText("没找到链接，请粘贴包含小红书链接的分享文字").assertDoesNotExist()
        rule.onNodeWithText("识别链接图片").performClick()
        // "1 / 2" shows the first of the page's two images.
        waitFor("1 / 2")
        // Records are cleared so the check below sees only requests made after the choice.
        StubApiServer.clearRecords()
        rule.onNodeWithText("✓ 使用这张图纸").performClick()
        waitFor("小红书导入图纸")
        // The chosen image is fetched from the server with the imageView2 width query appended.
        rule.waitUntil(15_000) { StubApiServer.requests.any { it.startsWith("/images/pattern-b.png?imageView2/2/w/2160") } }
    }
}
