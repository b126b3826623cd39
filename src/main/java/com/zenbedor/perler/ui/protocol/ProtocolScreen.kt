/*
 * Shows a protocol page as a header with the screen's title and back action above a full-size
 * WebView with JavaScript enabled. Creating the view and updating it both go through loadProtocol,
 * so a URL loads when the view is first built and again only when the screen switches to a
 * different URL.
 */
package com.zenbedor.perler.ui.protocol

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.zenbedor.perler.navigation.Screen
import com.zenbedor.perler.ui.common.Header

@SuppressLint("SetJavaScriptEnabled")
@Composable
fun ProtocolScreen(screen: Screen.Protocol, onBack: () -> Unit) {
    Column(
        Modifier
            .fillMaxSize()
            .navigationBarsPadding(),
    ) {
        Header(screen.title, onBack)
        // Keyed on screen, so recompositions reuse the same lambda and only a new Screen.Protocol
        // produces a new one.
        val factory = remember(screen) {
            { context: Context ->
                WebView(context).apply {
                    // A plain WebViewClient keeps link clicks inside this WebView instead of
                    // opening another app.
                    webViewClient = WebViewClient()
                    settings.javaScriptEnabled = true
                    loadProtocol(this, screen.url)
                }
            }
        }
        // AndroidView calls update after creation and on later recompositions, so a changed screen
        // reaches the existing view through this lambda.
        val update = remember(screen) {
            { view: WebView -> loadProtocol(view, screen.url) }
        }
        AndroidView(
            factory = factory,
            update = update,
            modifier = Modifier.fillMaxSize(),
        )
    }
}

// The view's tag holds the URL already loaded, so repeated updates don't reload the page.
private fun loadProtocol(view: WebView, url: String) {
    if (view.tag == url) return
    view.tag = url
    view.loadUrl(url)
}
