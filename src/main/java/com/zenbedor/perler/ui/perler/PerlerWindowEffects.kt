/*
 * Keeps the screen awake while this composable is in composition and switches the window between
 * full screen and normal. The DisposableEffect reads the prior keep-screen-on state and status bar
 * colour first and returns ScreenStateRestorer as its dispose result; the LaunchedEffect reapplies
 * fullScreen each time it changes.
 */
package com.zenbedor.perler.ui.perler

import android.app.Activity
import android.os.Build
import android.view.WindowManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Keeps the screen on while the tool is open (beading takes long and hands are busy) and applies
 * the full-screen switch to the window. Leaving the tool hands everything back through
 * [ScreenStateRestorer].
 */
@Composable
internal fun PerlerWindowEffects(fullScreen: Boolean) {
    val view = LocalView.current
    val window = (view.context as? Activity)?.window
    // Keyed on the view, so it runs once per view and the restorer gets the values read before
    // this effect changed anything.
    DisposableEffect(view) {
        val controller = window?.let { WindowCompat.getInsetsController(it, view) }
        val previouslyKeepScreenOn = view.keepScreenOn
        // Read before addFlags below; reading it afterwards would always see the flag set.
        val previouslyWindowKeepScreenOn = window != null &&
            window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0
        val normalStatusBarColor = window?.statusBarColor ?: android.graphics.Color.WHITE
        view.keepScreenOn = true
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        ScreenStateRestorer(view, previouslyKeepScreenOn, previouslyWindowKeepScreenOn, window, controller, normalStatusBarColor)
    }
    LaunchedEffect(fullScreen) {
        // Without an Activity window the flag has no effect.
        val w = window ?: return@LaunchedEffect
        val controller = WindowCompat.getInsetsController(w, view)
        if (fullScreen) {
            w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            // The pattern may also use the area beside a display cutout.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // The attributes are assigned back so the window applies the new cutout mode.
                w.attributes = w.attributes.apply {
                    layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                }
            }
            // Hidden bars can come back for a while with a swipe, and then hide again.
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            controller.hide(WindowInsetsCompat.Type.systemBars())
        } else {
            w.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            controller.show(WindowInsetsCompat.Type.systemBars())
        }
    }
}
