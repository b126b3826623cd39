/*
 * Because it is returned as a DisposableEffectResult, Compose calls dispose when the effect leaves
 * composition or restarts. Keep-screen-on is restored from the prior values captured in the
 * constructor. Fullscreen, cutout mode, bar visibility, navigation bar color and bar appearance
 * are reset to fixed values, not to what they were before.
 */
package com.zenbedor.perler.ui.perler

import android.graphics.Color as AndroidColor
import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

// Restores keep-screen-on, fullscreen, cutout, system bars and bar colors when the screen is disposed.
internal class ScreenStateRestorer(
    private val view: View,
    private val previouslyKeepScreenOn: Boolean,
    private val previouslyWindowKeepScreenOn: Boolean,
    private val window: Window?,
    private val controller: WindowInsetsControllerCompat?,
    private val normalStatusBarColor: Int
) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = previouslyKeepScreenOn
        // The window flag is cleared only if it was off before, so a flag that was already set
        // survives.
        if (!previouslyWindowKeepScreenOn) {
            window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // layoutInDisplayCutoutMode exists only from API 28. The attributes are reassigned so that
        // the window applies the change.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window?.let {
                it.attributes = it.attributes.apply {
                    layoutInDisplayCutoutMode =
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
                }
            }
        }
        // If the controller or window is null, these calls are skipped without error.
        controller?.show(WindowInsetsCompat.Type.systemBars())
        window?.statusBarColor = normalStatusBarColor
        window?.navigationBarColor = AndroidColor.WHITE
        controller?.isAppearanceLightStatusBars = true
        controller?.isAppearanceLightNavigationBars = true
        ViewCompat.requestApplyInsets(view)
    }
}
