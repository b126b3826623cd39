/*
 * Shared Compose building blocks for screens: a top bar with a back button and trailing actions,
 * loading, error and empty placeholders, and an image box that loads a bitmap from a string
 * source. The image composable keeps three remembered values: the bitmap, a failure flag and a
 * spinner flag. Two launched effects update them. The first loads the bitmap unless one is already
 * at hand, and the second delays the spinner for history thumbnails. The box then draws the bitmap
 * first, else the error text, else the spinner.
 */
package com.zenbedor.perler.ui.common

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenbedor.perler.util.HistoryThumbnailCache
import com.zenbedor.perler.util.loadBitmap
import kotlinx.coroutines.delay

@Composable
fun Header(title: String, onBack: () -> Unit, dark: Boolean = false, actions: @Composable () -> Unit = {}) {
    val bg = if (dark) Color(0xFF111111) else Color.White
    val fg = if (dark) Color.White else Color(0xFF222222)
    // The background is applied before statusBarsPadding, so it also fills the status bar inset;
    // the total height is the inset plus 56 dp.
    Row(
        Modifier.fillMaxWidth().background(bg).statusBarsPadding().height(56.dp).padding(horizontal = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(
            onClick = onBack,
            modifier = Modifier.width(64.dp).height(48.dp),
        ) {
            Icon(Icons.Default.ChevronLeft, "返回", Modifier.size(28.dp), tint = fg)
        }
        // weight(1f) gives the title all width left over after the button and actions, which
        // pushes the actions to the end; long titles are cut to one line.
        Text(title, Modifier.weight(1f), color = fg, fontWeight = FontWeight.Bold, maxLines = 1)
        actions()
    }
}
@Composable
fun LoadingState(text: String, compact: Boolean = false) {
    Column(
        Modifier
            .then(if (compact) Modifier.fillMaxWidth().height(180.dp) else Modifier.fillMaxSize()),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        CircularProgressIndicator()
        Spacer(Modifier.height(10.dp))
        Text(text, color = Color(0xFF777777), fontSize = 13.sp)
    }
}

@Composable
fun ErrorState(text: String, onRetry: () -> Unit) {
    Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        Text(text, color = Color(0xFF777777))
        Spacer(Modifier.height(12.dp))
        AppOutlinedButton(onRetry) { Text("重试") }
    }
}

@Composable
fun EmptyState(text: String) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(text, color = Color(0xFF888888))
    }
}

@Composable
fun RemoteOrLocalImage(
    source: String?,
    modifier: Modifier,
    contentScale: ContentScale,
    cachedBitmap: Bitmap? = null,
    onBitmapLoaded: ((Bitmap) -> Unit)? = null,
    historyThumbnail: Boolean = false,
) {
    // Re-created when any key changes. It starts from the caller's bitmap, or for history
    // thumbnails from the cache lookup, so a hit skips loading entirely.
    var bitmap by remember(source, cachedBitmap, historyThumbnail) {
        mutableStateOf(cachedBitmap ?: source?.takeIf { historyThumbnail }?.let(HistoryThumbnailCache::cached))
    }
    // Keyed only on source, so the error stays after a retry with the same source until the effect
    // below clears it.
    var failed by remember(source) { mutableStateOf(false) }
    // Ordinary images show the spinner at once; history thumbnails start hidden.
    var showLoading by remember(source, historyThumbnail) { mutableStateOf(!historyThumbnail) }
    val context = LocalContext.current
    LaunchedEffect(source, historyThumbnail) {
        failed = false
        // A null or blank source never loads, so the box keeps showing the spinner. For history
        // thumbnails it appears after the delay.
        if (source.isNullOrBlank() || bitmap != null) return@LaunchedEffect
        val result = runCatching {
            if (historyThumbnail) HistoryThumbnailCache.load(context, source) else loadBitmap(context, source)
        }
        // A thrown exception and a null result both count as failure.
        result.exceptionOrNull()?.let { failed = true }
        bitmap = result.getOrNull()
        if (bitmap == null) failed = true
        // The callback runs only on success.
        bitmap?.let { onBitmapLoaded?.invoke(it) }
    }
    // Because bitmap and failed are keys, finishing the load restarts this effect and cancels a
    // pending delay. A thumbnail ready at 150 ms never shows the spinner; one ready at 300 ms
    // shows it from 200 to 300 ms.
    LaunchedEffect(source, historyThumbnail, bitmap, failed) {
        // History thumbnails only show the spinner when loading takes longer than 200 ms.
        if (historyThumbnail && bitmap == null && !failed) {
            delay(200)
            showLoading = true
        }
    }
    Box(modifier.background(Color(0xFFEDEDED)), contentAlignment = Alignment.Center) {
        if (bitmap != null) {
            Image(bitmap!!.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = contentScale)
        } else if (failed) {
            Text("图片加载失败", color = Color(0xFF999999), fontSize = 12.sp)
        } else if (showLoading) {
            CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
        }
    }
}
