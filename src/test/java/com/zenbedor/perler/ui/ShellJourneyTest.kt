/*
 * Drives MainActivity through user journeys under Robolectric and the Compose test APIs, against
 * the stub server. Each journey checks the screen as well as the requests, stored preferences and
 * clipboard that result. Each test starts the stub and clears its records, then opens activities
 * through launch, which can store privacy agreement and attach a deep link. Every scenario is kept
 * and closed afterwards. Helpers wait for text, tap icon buttons while running the looper clock,
 * and find the visible list and the tab row by their scroll semantics.
 */
package com.zenbedor.perler.ui

import com.zenbedor.perler.resetComposeUiDispatcher
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.click
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zenbedor.perler.MainActivity
import com.zenbedor.perler.data.LocalStore
import com.zenbedor.perler.stubs.StubApiServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The shell's jobs as a user does them: MainActivity against the stub API server. */
@RunWith(RobolectricTestRunner::class)
class ShellJourneyTest {
    /**
     * Runs at construction, before the rule starts, so a dispatcher left marked scheduled by an
     * earlier test is freed first.
     */
    init { resetComposeUiDispatcher() }
    /**
     * An empty rule hosts no content of its own; it finds nodes in whatever activity launch
     * starts.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var base: String
    /**
     * Every scenario started in the test, so tearDown can close each one even after a test fails
     * midway.
     */
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    @Before fun setUp() {
        base = StubApiServer.start()
        StubApiServer.clearRecords()
    }

    // A screen left open would keep loading and drawing into the next test's compose roots.
    @After fun tearDown() = scenarios.forEach { runCatching { it.close() } }

    private fun launch(agreed: Boolean = true, link: String? = null): ActivityScenario<MainActivity> {
        // Agreement is stored before the activity starts, so the gate is skipped; with agreed
        // false the gate shows.
        if (agreed) LocalStore.setPrivacyAgreed(context)
        val intent = Intent(context, MainActivity::class.java)
        // A link turns the launch into an ACTION_VIEW intent carrying the URI, as when a link is
        // opened from outside the app.
        link?.let { intent.action = Intent.ACTION_VIEW; intent.data = Uri.parse(it) }
        // Waiting for idle lets the first frame compose before the test looks for nodes.
        return ActivityScenario.launch<MainActivity>(intent).also { scenarios += it; rule.waitForIdle() }
    }

    /**
     * Polls the unmerged tree for up to 20 seconds, so text inside merged nodes such as buttons is
     * found too.
     */
    private fun waitFor(matcher: SemanticsMatcher) =
        rule.waitUntil(20_000) { rule.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    private fun waitText(text: String) = waitFor(hasText(text))

    // An icon button's unbounded ripple animates on Robolectric's looper clock, which the compose
    // clock does not move; without this the ripple never ends and Compose never gets idle.
    private fun tapIcon(node: SemanticsNodeInteraction) {
        node.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        rule.waitForIdle()
    }
    /**
     * Recorded stub requests containing part, in arrival order.
     */
    private fun requests(part: String) = StubApiServer.requests.filter { part in it }

    /**
     * Waits for the card, opens it, then waits for a text that only the loaded detail screen
     * shows.
     */
    private fun openNote(title: String) {
        waitText(title)
        rule.onNodeWithText(title).performClick()
        waitText("使用此图纸")
    }

    // The main shell stays composed (hidden) under other screens; matchers skip it.
    @OptIn(ExperimentalComposeUiApi::class)
    private val shown = SemanticsMatcher("shown") { node ->
        generateSequence(node) { it.parent }.none { SemanticsProperties.InvisibleToUser in it.config }
    }
    /**
     * The first horizontally scrolling node is taken to be the category tab row.
     */
    private fun tabs() = rule.onAllNodes(horizontal())[0]
    /**
     * The feed or detail list: the shown node that can scroll to an index and has a vertical
     * scroll range.
     */
    private fun grid() = rule.onNode(shown and hasScrollToIndexAction() and SemanticsMatcher("vertical") {
        it.config.getOrNull(SemanticsProperties.VerticalScrollAxisRange) != null
    })
    private fun horizontal() = SemanticsMatcher("horizontal") { it.config.getOrNull(SemanticsProperties.HorizontalScrollAxisRange) != null }

    @Test fun firstLaunchGatesEverythingUntilAgreeThenShowsTheFeed() {
        launch(agreed = false)
        rule.onNodeWithText("欢迎使用拼豆饭").assertExists()
        // The pause gives any early load time to reach the stub, so the empty request list really
        // shows that nothing was sent while the gate is up.
        Thread.sleep(600)
        rule.waitForIdle()
        assertEquals(emptyList<String>(), StubApiServer.requests)
        rule.onNodeWithText("同意").performClick()
        waitText("新手入门小爱心")
        assertTrue(LocalStore.hasAgreedPrivacy(context))
        rule.onNodeWithText("置顶").assertExists()
    }

    @Test fun protocolLinksOpenAndReturnToTheGateAndDeclineClosesTheApp() {
        lateinit var activity: Activity
        launch(agreed = false).onActivity { activity = it }
        // Each protocol link is a span inside one text. The test reads that text's layout and taps
        // the box of a character inside the bracketed name.
        for (link in listOf("隐私政策", "用户协议")) {
            val gateText = rule.onNodeWithText("隐私信息很重要", substring = true)
            val layouts = mutableListOf<TextLayoutResult>()
            gateText.fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!.invoke(layouts)
            // The index of the opening bracket plus 2 is the name's second character, well inside
            // the clickable span.
            val box = layouts[0].getBoundingBox(layouts[0].layoutInput.text.indexOf("《$link》") + 2)
            gateText.performTouchInput { click(box.center) }
            rule.onNodeWithText(link).assertExists()
            // Back from the protocol screen must return to the gate, not the feed.
            tapIcon(rule.onNodeWithContentDescription("返回"))
            rule.onNodeWithText("欢迎使用拼豆饭").assertExists()
        }
        rule.onNodeWithText("我再想想").performClick()
        rule.waitForIdle()
        // Declining finishes the activity and stores no agreement.
        assertTrue(activity.isFinishing)
        assertTrue(!LocalStore.hasAgreedPrivacy(context))
    }

    @Test fun categoriesKeepTheirPagesAndTheFeedLoadsTheNextPage() {
        launch()
        waitText("新手入门小爱心")
        // The tab may be off screen, so the row is scrolled to it first.
        tabs().performScrollToNode(hasText("精致大图"))
        rule.onNodeWithText("精致大图").performClick()
        waitText("星空城堡大图")
        // Opening the category fetches it once with type=big.
        assertEquals(1, requests("act=getnotetype").count { "type=big" in it })
        tabs().performScrollToNode(hasText("每日更新"))
        rule.onNodeWithText("每日更新").performClick()
        waitText("新手入门小爱心")
        // The Daily feed is kept, not fetched again, when the user comes back to it.
        assertEquals(1, requests("act=getnotelist").size)
        // Scrolling near the end of the first page makes the feed ask for page 2.
        grid().performScrollToIndex(10)
        rule.waitUntil(20_000) { requests("pagenum=2").isNotEmpty() }
        // This scroll succeeds only if a note with that title is now in the Daily grid.
        grid().performScrollToNode(hasText("星空城堡大图"))
    }

    @Test fun randomCardOpensADrawnNote() {
        launch()
        waitText("随机抽一张图纸")
        rule.onNodeWithText("随机抽一张图纸").performClick()
        waitText("查看图纸")
        rule.onNodeWithText("查看图纸").performClick()
        waitText("使用此图纸")
        // One draw and one detail fetch: viewing the drawn note does not draw again.
        assertEquals(1, requests("act=randomnote").size)
        assertEquals(1, requests("act=getnotedetail").size)
    }

    @Test fun searchFindsNotesRemembersTheKeywordAndClearsHistory() {
        launch()
        waitText("新手入门小爱心")
        tapIcon(rule.onNodeWithContentDescription("搜索图纸"))
        waitText("历史记录")
        // An empty keyword sends nothing.
        rule.onNode(hasSetTextAction()).performImeAction()
        rule.waitForIdle()
        assertEquals(emptyList<String>(), requests("act=search"))
        rule.onNode(hasSetTextAction()).performTextInput("猫")
        rule.onNode(hasSetTextAction()).performImeAction()
        waitText("kitty猫蝴蝶结")
        // The searched keyword is stored in history.
        assertEquals(listOf("猫"), LocalStore.searchHistory(context))
        // Clearing the field brings back the history list, which now shows the keyword.
        tapIcon(rule.onNodeWithContentDescription("清空"))
        waitText("猫")
        // Clearing history empties both the screen and the stored list.
        tapIcon(rule.onNodeWithContentDescription("清空历史"))
        rule.onNodeWithText("猫").assertDoesNotExist()
        assertEquals(emptyList<String>(), LocalStore.searchHistory(context))
        rule.onNodeWithText("取消").performClick()
        waitText("新手入门小爱心")
    }

    @Test fun detailShowsImagesSharesAndKeepsTheFavouriteAcrossARestart() {
        val first = launch()
        openNote("粉色爱心图纸")
        // The pager counter shows the first of three images.
        rule.onNodeWithText("1/3").assertExists()
        rule.onNodeWithText("收藏").performClick()
        rule.onNodeWithText("已收藏").assertExists()
        // Reopening the note (after a system back) reuses its loaded state instead of fetching it again.
        first.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        openNote("粉色爱心图纸")
        assertEquals(1, requests("act=getnotedetail").size)
        // Closing this activity and launching a new one proves the favourite was stored, not only
        // held in memory.
        first.close()
        launch()
        openNote("粉色爱心图纸")
        rule.onNodeWithText("已收藏").assertExists()
        // The share action is the header's unlabelled button beside the back arrow.
        val header = rule.onNodeWithContentDescription("返回").fetchSemanticsNode().boundsInRoot
        // Picks the first clickable node without a description whose bottom is no more than 4 px
        // below the back arrow's.
        tapIcon(rule.onAllNodes(shown and hasClickAction() and SemanticsMatcher("unlabelled header button") {
            it.config.getOrNull(SemanticsProperties.ContentDescription) == null && it.boundsInRoot.bottom <= header.bottom + 4
        }).onFirst())
        val clip = context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text
        // Sharing puts this stub image URL on the clipboard.
        assertEquals("$base/images/cover-1002.png", clip)
    }

    @Test fun returnPhotosLoadMoreAndOpenTheGallery() {
        launch()
        openNote("粉色爱心图纸")
        val list = grid()
        // Return photos sit below the 420 dp image pager, so the list is scrolled to find them.
        // Images still loading above can move the button between the scroll and the tap, so the
        // tap is made again on the button where it then stands until page 2 is asked for.
        rule.waitUntil(20_000) {
            // Scroll or tap failures are swallowed, so the loop keeps retrying until the page-2
            // request is recorded.
            runCatching { list.performScrollToNode(hasText("加载更多返图")); rule.onNodeWithText("加载更多返图").performClick() }
            requests("noteid=1002&pagenum=2").isNotEmpty()
        }
        // The end marker appears because page 2 is the last of the stub's 2 pages.
        rule.waitUntil(20_000) { runCatching { list.performScrollToNode(hasText("已显示全部返图")) }.isSuccess }
        // Exactly two photo requests were sent, one for page 1 and one for page 2.
        assertEquals(2, requests("comment.php").size)
        list.performScrollToIndex(0)
        list.performScrollToNode(hasText("照着做好了，分享一下成品"))
        val caption = rule.onNodeWithText("照着做好了，分享一下成品").fetchSemanticsNode().boundsInRoot
        // The photo is the first clickable node without text that lies below its caption.
        rule.onAllNodes(shown and hasClickAction() and SemanticsMatcher("photo below caption") {
            it.boundsInRoot.top >= caption.bottom && it.config.getOrNull(SemanticsProperties.Text) == null
        }).onFirst().performClick()
        // The viewer reports its zoom level through its state description.
        fun zoom(percent: Int) = SemanticsMatcher.expectValue(SemanticsProperties.StateDescription, "缩放 $percent%")
        waitFor(zoom(100))
        // A double tap zooms from 100% to 250%. A single tap then closes the viewer, after which
        // the preview nodes are gone and the detail screen shows again.
        rule.onNode(zoom(100)).performTouchInput { doubleClick() }
        // Advances the compose clock so the zoom animation can settle before the next node lookup.
        rule.mainClock.advanceTimeBy(500)
        rule.onNode(zoom(250)).performTouchInput { click() }
        rule.mainClock.advanceTimeBy(500)
        rule.waitUntil(5_000) { rule.onAllNodes(hasContentDescription("预览图片", substring = true)).fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("使用此图纸").assertExists()
    }

    @Test fun startBeadingAsksForThePatternImageAndOpensTheTool() {
        launch()
        openNote("粉色爱心图纸")
        rule.onNodeWithText("开始拼豆").performClick()
        waitText("选当前图纸开始拼豆")
        rule.onNode(hasText("张不是图纸", substring = true)).assertExists()
        // Swiping the last horizontal scroller moves the picker to the second of three images.
        // That is the only one with a grid value in note 1002's detail.
        rule.onAllNodes(horizontal()).onLast().performTouchInput { swipeLeft() }
        waitText("第 2/3 张是图纸")
        // Under the compose rule an image load that ends mid-navigation recomposes off the main thread.
        rule.waitUntil(10_000) { rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)).fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("选当前图纸开始拼豆").performClick()
        // Starting the tool writes a history entry. Its source is the pattern image URL without
        // the detail suffix.
        rule.waitUntil(10_000) { LocalStore.histories(context).isNotEmpty() }
        assertEquals("$base/images/pattern-a.png", LocalStore.histories(context).first().source)
    }

    @Test fun shareLinkOpensItsNoteOnlyAfterAgreeing() {
        // Opened by a share link before agreeing: the gate shows first, and the link's note loads
        // only after agreeing.
        launch(agreed = false, link = "https://notes.example/sharenote?id=1003")
        rule.onNodeWithText("欢迎使用拼豆饭").assertExists()
        Thread.sleep(500)
        // No request is sent while the gate is up, not even for the linked note.
        assertEquals(emptyList<String>(), StubApiServer.requests)
        rule.onNodeWithText("同意").performClick()
        // The counter for note 1003's two images shows that the linked note opened.
        waitText("1/2")
        rule.onNodeWithText("使用此图纸").assertExists()
        assertTrue(requests("act=getnotedetail").any { "id=1003" in it })
    }
}
