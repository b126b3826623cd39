/*
 * Root composable that chooses between a privacy-consent gate and the app's navigator-driven
 * screens. Before consent, the main shell is drawn with content loading off, with either the
 * privacy gate or a protocol page on top. After consent, the navigator's current screen decides
 * what is shown. The main shell stays composed but is placed only on the main screen, and the
 * history screen stays composed beneath a perler tool opened from it. A shared note id is fetched
 * and pushed as a detail screen only once consent exists, and the system bar colours follow
 * whether the gallery is showing.
 */
package com.zenbedor.perler.ui

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.invisibleToUser
import androidx.compose.ui.semantics.semantics
import androidx.core.view.WindowCompat
import com.zenbedor.perler.analytics.AnalyticsPage
import com.zenbedor.perler.analytics.UmengAnalytics
import com.zenbedor.perler.data.ApiClient
import com.zenbedor.perler.data.LocalStore
import com.zenbedor.perler.navigation.Navigator
import com.zenbedor.perler.navigation.Screen
import com.zenbedor.perler.ui.detail.NoteDetailScreen
import com.zenbedor.perler.ui.detail.NoteDetailStore
import com.zenbedor.perler.ui.feedback.FeedbackScreen
import com.zenbedor.perler.ui.gallery.GalleryScreen
import com.zenbedor.perler.ui.home.HomeFeedStore
import com.zenbedor.perler.ui.mine.FavoritesScreen
import com.zenbedor.perler.ui.mine.HistoryScreen
import com.zenbedor.perler.ui.perler.PerlerToolScreen
import com.zenbedor.perler.ui.privacy.PrivacyGate
import com.zenbedor.perler.ui.protocol.ProtocolScreen
import com.zenbedor.perler.ui.search.SearchScreen

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun PerlerAndroidApp(initialSharedNoteId: String?) {
    val context = LocalContext.current
    val navigator = remember { Navigator() }
    // Only the tab index uses rememberSaveable, so it survives activity recreation; the navigator
    // and stores use plain remember and are rebuilt then.
    var selectedMainTab by rememberSaveable { mutableStateOf(0) }
    val homeFeedStore = remember { HomeFeedStore() }
    val noteDetailStore = remember { NoteDetailStore() }
    // Read from storage only on first composition; after that it changes only through onAgree
    // below.
    var hasAgreed by remember { mutableStateOf(LocalStore.hasAgreedPrivacy(context)) }
    ApplySystemBarStyle(dark = navigator.current is Screen.Gallery)
    // Enabled only when the stack has more than one entry, so back on the root screen falls
    // through to the default handling.
    BackHandler(navigator.stack.size > 1) { navigator.back() }

    // Keyed on hasAgreed as well, so a link opened before consent is fetched once agreement flips
    // it to true; a null fetch result leaves navigation unchanged.
    LaunchedEffect(initialSharedNoteId, hasAgreed) {
        if (!hasAgreed || initialSharedNoteId.isNullOrBlank()) return@LaunchedEffect
        val note = ApiClient.fetchSharedNote(initialSharedNoteId) ?: return@LaunchedEffect
        navigator.push(Screen.Detail(note))
    }
    if (!hasAgreed) {
        Box(Modifier.fillMaxSize()) {
            MainShell(
                navigator = navigator,
                homeFeedStore = homeFeedStore,
                selectedTab = 0,
                onTabSelected = {},
                canLoadContent = false,
            )
            when (val screen = navigator.current) {
                is Screen.Protocol -> ProtocolScreen(screen) { navigator.back() }
                else -> PrivacyGate(
                    onAgree = { LocalStore.setPrivacyAgreed(context); UmengAnalytics.initializeIfConsented(context); hasAgreed = true },
                    onDecline = { (context as Activity).finish() },
                    onOpen = { title, url -> navigator.push(Screen.Protocol(title, url)) },
                )
            }
        }
        // Returning early means no page analytics are recorded while consent is pending.
        return
    }
    val screen = navigator.current
    AnalyticsPage(screen, selectedMainTab)
    // Example: stack [Main, History, Perler] gives true, while [Main, Detail, Perler] gives false;
    // with a single entry, index -1 makes getOrNull return null.
    val perlerOverHistory =
        screen is Screen.Perler && navigator.stack.getOrNull(navigator.stack.lastIndex - 1) == Screen.History
    Box(Modifier.fillMaxSize()) {
        // The main shell stays composed so its state survives, but is only placed while on the main screen.
        Layout(
            content = {
                MainShell(
                    navigator = navigator,
                    homeFeedStore = homeFeedStore,
                    selectedTab = selectedMainTab,
                    onTabSelected = { selectedMainTab = it },
                )
            },
            modifier = Modifier
                .fillMaxSize()
                .semantics { if (screen != Screen.Main) invisibleToUser() },
        ) { measurables, constraints ->
            val placeable = measurables.single().measure(constraints)
            // The shell is still measured and sized on every screen so it stays laid out, but
            // placing it only on Main keeps it off screen elsewhere, and the semantics above hide
            // it from accessibility.
            layout(placeable.width, placeable.height) {
                if (screen == Screen.Main) placeable.placeRelative(0, 0)
            }
        }
        when {
            screen == Screen.History || perlerOverHistory -> {
                Box(Modifier.fillMaxSize()) {
                    // History stays composed under the tool so its state survives; isVisible is
                    // false while the tool covers it.
                    HistoryScreen(navigator, isVisible = screen == Screen.History)
                    if (screen is Screen.Perler) PerlerToolScreen(screen.source, screen.title) { navigator.back() }
                }
            }
            else -> when (screen) {
                // Main is already placed by the Layout above.
                Screen.Main -> Unit
                Screen.Search -> SearchScreen(navigator)
                is Screen.Detail -> NoteDetailScreen(screen.note, navigator, noteDetailStore)
                is Screen.Perler -> PerlerToolScreen(screen.source, screen.title) { navigator.back() }
                is Screen.Gallery -> GalleryScreen(screen.urls, screen.index) { navigator.back() }
                Screen.Favorites -> FavoritesScreen(navigator)
                // History is handled by the first branch, so this case only completes the
                // exhaustive when.
                Screen.History -> Unit
                Screen.Feedback -> FeedbackScreen { navigator.back() }
                is Screen.Protocol -> ProtocolScreen(screen) { navigator.back() }
            }
        }
    }
}

@Composable
private fun ApplySystemBarStyle(dark: Boolean) {
    val view = LocalView.current
    // Edit-mode previews have no Activity window to style.
    if (view.isInEditMode) return
    // SideEffect runs after every successful composition, so the bars follow each change of dark.
    SideEffect {
        val window = (view.context as Activity).window
        window.statusBarColor = if (dark) Color(0xFF111111).toArgb() else Color.White.toArgb()
        window.navigationBarColor = if (dark) Color(0xFF111111).toArgb() else Color.White.toArgb()
        // A light appearance means dark icons, which suit the white bars used when dark is false.
        WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = !dark
        WindowCompat.getInsetsController(window, view).isAppearanceLightNavigationBars = !dark
    }
}
