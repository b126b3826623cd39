package com.zenbedor.perler.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zenbedor.perler.MainActivity
import com.zenbedor.perler.data.LocalStore
import com.zenbedor.perler.stubs.StubApiServer
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShellTryout {
    @get:Rule val rule = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    lateinit var sc: ActivityScenario<MainActivity>

    private fun shot(name: String) {
        rule.waitForIdle()
        sc.onActivity { a ->
            val v = a.window.decorView
            val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(b))
            File("/tmp/shell-$name.png").outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
    private fun texts(tag: String) {
        val all = rule.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes()
        println("=== $tag: " + all.mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() ?: it.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString() }.joinToString(" | "))
    }
    private fun wait(t: String) = rule.waitUntil(20_000) { rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test fun tryGateProtocol() {
        StubApiServer.start()
        sc = ActivityScenario.launch(Intent(context, MainActivity::class.java))
        rule.waitForIdle()
        val node = rule.onNodeWithText("隐私信息很重要", substring = true)
        val results = mutableListOf<TextLayoutResult>()
        node.fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!.invoke(results)
        val text = results[0].layoutInput.text.text
        val box = results[0].getBoundingBox(text.indexOf("《隐私政策》") + 2)
        node.performTouchInput { click(box.center) }
        rule.waitForIdle()
        texts("after privacy link")
        shot("protocol")
        rule.onNodeWithContentDescription("返回").performClick()
        rule.waitForIdle()
        texts("after back")
        println(StubApiServer.requests)
        val f = com.zenbedor.perler.analytics.UmengAnalytics::class.java.getDeclaredField("initialized").apply { isAccessible = true }
        println("=== before agree initialized=" + f.get(com.zenbedor.perler.analytics.UmengAnalytics))
        rule.onNodeWithText("同意").performClick()
        wait("新手入门小爱心")
        println("=== after agree initialized=" + f.get(com.zenbedor.perler.analytics.UmengAnalytics) + " status=" + com.umeng.commonsdk.UMConfigure.getInitStatus())
    }

    @Test fun tryScreens() {
        StubApiServer.start()
        LocalStore.setPrivacyAgreed(context)
        sc = ActivityScenario.launch(Intent(context, MainActivity::class.java))
        wait("新手入门小爱心"); Thread.sleep(1000); shot("home")
        rule.onNodeWithContentDescription("搜索图纸").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("猫")
        rule.onNode(hasSetTextAction()).performImeAction()
        wait("kitty猫蝴蝶结"); Thread.sleep(1000); shot("search")
        rule.onNodeWithText("取消").performClick()
        wait("随机抽一张图纸")
        rule.onNodeWithText("彩色方块杯垫").performClick()
        wait("使用此图纸"); Thread.sleep(1000); shot("detail")
        texts("detail")
    }
}
