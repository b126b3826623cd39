/*
 * Reports the visible screen to analytics as a named page that follows the host lifecycle. The
 * page name comes from the screen, and the main screen's name depends on its tab. An
 * AnalyticsPageSession turns resume and pause events into one start/end pair per visible span.
 * Disposal ends any span that is still open.
 */
package com.zenbedor.perler.analytics

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.zenbedor.perler.navigation.Screen

@Composable
fun AnalyticsPage(screen: Screen, mainTab: Int) {
    val pageName = when (screen) {
        // Tab 0 reports as Home, and any other tab index reports as Profile.
        Screen.Main -> if (mainTab == 0) "Home" else "Profile"
        Screen.Search -> "Search"
        is Screen.Detail -> "NoteDetail"
        is Screen.Perler -> "Perler"
        is Screen.Gallery -> "Gallery"
        Screen.Favorites -> "Favorites"
        Screen.History -> "History"
        Screen.Feedback -> "Feedback"
        is Screen.Protocol -> "Protocol"
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // A change of screen or name reruns the effect. For example, a tab switch ends Home in
    // onDispose before Profile starts.
    DisposableEffect(lifecycleOwner, screen, pageName) {
        val session = AnalyticsPageSession(
            start = { UmengAnalytics.pageStart(pageName) },
            end = { UmengAnalytics.pageEnd(pageName) },
        )
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> session.resume()
                Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_DESTROY -> session.pause()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Covers an owner that is already resumed. The session's active flag makes sure this call
        // and any ON_RESUME sent to the new observer start the page only once.
        if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            session.resume()
        }
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            session.pause()
        }
    }
}
