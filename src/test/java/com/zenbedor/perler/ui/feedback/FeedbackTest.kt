/*
 * Drives the feedback form in MainActivity against the stub. It checks that blank input cannot be
 * sent, that typed text is posted, and that a refused post is shown as failed while the text
 * stays. Rule order matters here. The order 0 rule starts the stub and stores privacy agreement
 * before the order 1 compose rule launches the activity, so the gate never shows and requests go
 * to the stub.
 */
package com.zenbedor.perler.ui.feedback

import com.zenbedor.perler.resetComposeUiDispatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zenbedor.perler.MainActivity
import com.zenbedor.perler.data.LocalStore
import com.zenbedor.perler.stubs.StubApiServer
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith

/** The feedback form reached from the 我的 tab, posting to the stub. */
@RunWith(AndroidJUnit4::class)
class FeedbackTest {
    /**
     * Runs before the rules, freeing a dispatcher that an earlier test left marked scheduled.
     */
    init { resetComposeUiDispatcher() }
    @get:Rule(order = 0) val app = object : ExternalResource() {
        override fun before() { StubApiServer.start(); LocalStore.setPrivacyAgreed(ApplicationProvider.getApplicationContext()) }
    }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun blankFeedbackIsRefusedAndTypedFeedbackReachesTheServer() {
        // No rule clears the stub's records, so this test clears them itself and single() then
        // sees only its own post.
        StubApiServer.clearRecords()
        rule.onNodeWithText("我的").performClick()
        rule.onNodeWithText("意见反馈").performClick()
        rule.onNodeWithText("提交").assertIsNotEnabled()
        // Text made only of spaces still counts as blank, so the button stays disabled.
        rule.onNode(hasSetTextAction()).performTextInput("   ")
        rule.onNodeWithText("提交").assertIsNotEnabled()
        // Replacing the text, rather than typing more, keeps the spaces out of what is posted.
        rule.onNode(hasSetTextAction()).performTextReplacement("图纸识别有点慢")
        rule.onNodeWithText("提交").assertIsEnabled().performClick()
        rule.waitUntil(15_000) { rule.onAllNodesWithText("提交成功，感谢反馈！").fetchSemanticsNodes().isNotEmpty() }
        assertEquals("图纸识别有点慢", StubApiServer.feedbacks.single()["content"])
    }

    @Test
    fun feedbackTheServerRefusesIsShownAsFailedAndKept() {
        rule.onNodeWithText("我的").performClick()
        rule.onNodeWithText("意见反馈").performClick()
        val host = System.getProperty("perler.api.host")
        // Under this prefix the server answers every post with 404.
        System.setProperty("perler.api.host", "$host/gone")
        try {
            rule.onNode(hasSetTextAction()).performTextInput("图纸识别有点慢")
            rule.onNodeWithText("提交").performClick()
            rule.waitUntil(15_000) { rule.onAllNodesWithText("提交失败", substring = true).fetchSemanticsNodes().isNotEmpty() }
        } finally {
            // The host is restored even when the wait fails, because it is a JVM-wide property
            // that later tests read.
            System.setProperty("perler.api.host", host)
        }
        // After the failure the typed text remains in the field.
        rule.onNodeWithText("图纸识别有点慢").assertExists()
    }
}
