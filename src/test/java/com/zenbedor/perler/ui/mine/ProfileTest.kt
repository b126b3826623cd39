/*
 * Drives MainActivity under Robolectric against the stub API server, tapping through the home
 * feed, the detail screens and the 我的 tab. The order-0 rule starts the stub and stores privacy
 * consent before the order-1 compose rule launches the activity. The first test favourites two
 * feed titles and then checks the tab's counts, menu items, rate intent and favourites list. The
 * second test records two bead sessions in LocalStore and checks the history cards, their
 * durations and filters, and reopening the tool.
 */
package com.zenbedor.perler.ui.mine

import com.zenbedor.perler.resetComposeUiDispatcher
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The 我的 tab, its favourites and history lists and its rate item, driven through MainActivity against the stub. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h1000dp")
class ProfileTest {
    /**
     * Runs in the constructor, so it runs once per test and before either rule's before().
     */
    init { resetComposeUiDispatcher() }
    /**
     * Order 0 makes this the outer rule, so the stub server and the stored consent are in place
     * before the activity starts.
     */
    @get:Rule(order = 0) val app = object : ExternalResource() {
        override fun before() { StubApiServer.start(); LocalStore.setPrivacyAgreed(ApplicationProvider.getApplicationContext()) }
    }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Polls for up to 15 s until any node with this text is composed; waitUntil throws on timeout,
     * which fails the test.
     */
    private fun waitFor(text: String) = rule.waitUntil(15_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun quickAction(title: String) = rule.onNode(hasText(title) and hasClickAction())

    @Test
    fun tabShowsCountsAndMenuFavouritesOpenTheirDetailAndRateFiresTheMarket() {
        for (title in listOf("新手入门小爱心", "彩色方块杯垫")) {
            // Each round opens one feed card, favourites it once its detail has loaded, and goes
            // back, so two favourites exist before the tab is opened.
            waitFor(title); rule.onNodeWithText(title).performClick()
            waitFor("收藏"); rule.onNodeWithText("收藏").performClick()
            rule.onNodeWithContentDescription("返回").performClick()
        }
        rule.onNodeWithText("我的").performClick()
        rule.onAllNodesWithText("我的").assertCountEquals(2)
        // This test records no sessions, so the history count reads 0.
        quickAction("拼豆历史").assertTextContains("0")
        for (item in listOf("从小红书链接导入", "意见反馈", "隐私政策", "用户协议", "版本 1.0")) rule.onNodeWithText(item).assertExists()
        rule.onNodeWithText("给好评鼓励我们做的更好").performClick()
        // Robolectric records started intents, and the rate item must start one whose data is the
        // store page for this package.
        assertEquals("market://details?id=com.zenbedor.perler", shadowOf(rule.activity.application).nextStartedActivity.dataString)

        // The count of 2 is the two titles favourited in the loop above.
        quickAction("我的收藏").assertTextContains("2").performClick()
        // The home feed stays composed under the list, hidden from the user; only the list's cards count.
        shown("新手入门小爱心").assertExists()
        shown("彩色方块杯垫").performClick()
        // The detail comes from the app's cache of the earlier visit, so the server sees nothing new.
        waitFor("已收藏")
    }

    @Test
    fun historyListsBothSourcesFiltersSplitThemAndAnEntryReopensTheTool() {
        val base = StubApiServer.start()
        // Durations are in seconds: 125 shows as 2分钟5秒, and 3725 (1 h 2 min 5 s) shows as 1小时2分钟,
        // so seconds are dropped once hours show.
        LocalStore.recordPerlerSession(rule.activity, "$base/images/pattern-a.png", "爱心图纸", 125, completed = false)
        LocalStore.recordPerlerSession(rule.activity, "$base/images/pattern-b.png", "杯垫图纸", 3725, completed = true)
        rule.onNodeWithText("我的").performClick()
        quickAction("拼豆历史").assertTextContains("2").performClick()
        card("爱心图纸").assertTextContains("待拼").assertTextContains("用时 2分钟5秒")
        card("杯垫图纸").assertTextContains("已完成").assertTextContains("用时 1小时2分钟")
        // filter() needs the Selected property, so it matches the chip and not the card status
        // text with the same words.
        filter("待拼").performClick()
        card("爱心图纸").assertExists(); card("杯垫图纸").assertDoesNotExist()
        filter("已完成").performClick()
        card("爱心图纸").assertDoesNotExist()
        card("杯垫图纸").performClick()
        // The tool's 完成 chip shows once its image is loaded; its title sits over the covered card.
        waitFor("完成")
        rule.onAllNodesWithText("杯垫图纸").assertCountEquals(2)
    }

    @OptIn(ExperimentalComposeUiApi::class)
    private fun shown(text: String) = rule.onNode(hasText(text) and !hasAnyAncestor(SemanticsMatcher.keyIsDefined(SemanticsProperties.InvisibleToUser)))
    private fun card(title: String) = rule.onNode(hasText(title) and hasClickAction())
    private fun filter(label: String) = rule.onNode(hasText(label) and SemanticsMatcher.keyIsDefined(SemanticsProperties.Selected))
}
