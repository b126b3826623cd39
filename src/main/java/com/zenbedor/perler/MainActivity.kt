/*
 * Hosts the app's Compose UI. It turns on edge-to-edge drawing and wraps the content in the theme
 * with dynamic color off. It also passes an optional note id, read from the launching link, into
 * PerlerAndroidApp. onResume sets edge-to-edge again.
 */
package com.zenbedor.perler

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import com.zenbedor.perler.ui.PerlerAndroidApp
import com.zenbedor.perler.ui.theme.PerlerTheme
import androidx.compose.material3.Surface

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContent {
            PerlerTheme(dynamicColor = false) {
                Surface {
                    // Shared note links carry the note id as the "id" query parameter.
                    val deepLinkNoteId = intent?.data?.takeIf { it.scheme == "https" && it.host == "notes.example" }
                        ?.let { uri ->
                            val path = uri.path.orEmpty()
                            // Only https links to notes.example whose path starts with /sharenote
                            // yield an id. Any other link, no link, or a missing "id" parameter
                            // gives null.
                            if (path.startsWith("/sharenote")) uri.getQueryParameter("id") else null
                        }
                    PerlerAndroidApp(deepLinkNoteId)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Asks the decor view to dispatch window insets again once the activity is back in front.
        ViewCompat.requestApplyInsets(window.decorView)
    }
}
