package com.zenbedor.perler

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.WindowManagerGlobal
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.zenbedor.perler.stubs.StubApiServer
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start command: runs the app's MainActivity under Robolectric against the stub API
 * server and saves what shows to target/screenshot.png. Not part of the test run (no Test suffix).
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    init { StubApiServer.start() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun launch() {
        rule.waitForIdle()
        Thread.sleep(System.getProperty("perler.wait", "1500").toLong())
        rule.waitForIdle()
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Every window in z-order: dialogs such as the privacy gate are windows of their own,
        // centred over the activity.
        val windows = WindowManagerGlobal.getInstance()
        for (root in windows.viewRootNames.map { windows.getRootView(it) }) {
            canvas.save()
            canvas.translate((view.width - root.width) / 2f, (view.height - root.height) / 2f)
            root.draw(canvas)
            canvas.restore()
        }
        val out = File(System.getProperty("perler.screenshot", "target/screenshot.png"))
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot saved to ${out.absolutePath}")
    }
}
