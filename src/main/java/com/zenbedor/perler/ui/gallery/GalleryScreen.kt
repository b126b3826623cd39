package com.zenbedor.perler.ui.gallery

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Full-screen viewer over the given images, opened at index. Each page zooms on its own; a page
 * that is swiped away is reset so it comes back unzoomed. A tap on an image closes the viewer.
 */
@Composable
fun GalleryScreen(urls: List<String>, index: Int, onBack: () -> Unit) {
    val pagerState = rememberPagerState(initialPage = index.coerceIn(0, maxOf(0, urls.lastIndex)), pageCount = { urls.size })
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        HorizontalPager(pagerState, Modifier.fillMaxSize(), key = { it }) { page ->
            GalleryImage(urls[page], resetZoom = page != pagerState.currentPage, onClose = onBack)
        }
        if (urls.size > 1) {
            Text(
                "${pagerState.currentPage + 1}/${urls.size}",
                Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(top = 14.dp),
                color = Color.White,
                fontSize = 14.sp,
            )
        }
    }
}
