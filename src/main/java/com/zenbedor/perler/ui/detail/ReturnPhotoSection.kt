/*
 * Renders the return photos on a note detail screen. ReturnPhotoCard shows one photo's text and
 * its images in a three-column grid, and ReturnPhotoFooter shows the paging status under the list.
 * Each image reads its bitmap from NoteDetailStore and writes it back once loaded. Tapping an
 * image pushes a Gallery screen with all of that photo's image URLs and the tapped position. The
 * footer's retry and load-more buttons both call the same onLoadMore callback.
 */
package com.zenbedor.perler.ui.detail

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenbedor.perler.data.ReturnPhoto
import com.zenbedor.perler.navigation.Navigator
import com.zenbedor.perler.navigation.Screen
import com.zenbedor.perler.ui.common.AppTextButton
import com.zenbedor.perler.ui.common.RemoteOrLocalImage

/**
 * Draws one ReturnPhoto as optional text followed by rows of square image tiles, three per row.
 */
@Composable
fun ReturnPhotoCard(
    photo: ReturnPhoto,
    navigator: Navigator,
    store: NoteDetailStore,
) {
    // Built from the full image list so the gallery gets every URL of this photo, in the same
    // order the grid uses for its indices.
    val urls = photo.images.map { it.url }
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Whitespace-only content counts as blank, so no empty text line is drawn.
        if (photo.content.isNotBlank()) {
            Text(photo.content, color = Color(0xFF555555), fontSize = 13.sp, lineHeight = 19.sp)
        }
        // Five images become rows of 3 and 2, and row * 3 + col gives the flat index, so row 1,
        // col 1 opens urls[4], the fifth image.
        photo.images.chunked(3).forEachIndexed { row, rowPhotos ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The load callback is remembered per store and image, so a new lambda is built
                // only when one of them changes.
                rowPhotos.forEachIndexed { col, image ->
                    RemoteOrLocalImage(
                        source = image.url,
                        modifier = Modifier
                            .weight(1f)
                            .aspectRatio(1f)
                            .clip(RoundedCornerShape(10.dp))
                            .background(Color(0xFFF6F6F6))
                            .clickable { navigator.push(Screen.Gallery(urls, row * 3 + col)) },
                        contentScale = ContentScale.Fit,
                        cachedBitmap = store.cachedBitmap(image.url),
                        onBitmapLoaded = remember(store, image) {
                            { bitmap: Bitmap -> store.cacheBitmap(image.url, bitmap) }
                        },
                    )
                }
                // Fill short rows so every image keeps a third of the width
                repeat(3 - rowPhotos.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/**
 * Shows exactly one status for the photo list, picked by the first matching branch below.
 */
@Composable
fun ReturnPhotoFooter(state: ReturnPhotoState, onLoadMore: () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Branch order sets priority: loading wins over a stale error, and an error shows retry
        // instead of load more.
        when {
            state.loading -> {
                CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
                Text("正在加载返图...", color = Color.Gray, fontSize = 13.sp)
            }
            state.error != null -> {
                // The fallback only satisfies the type, because this branch runs only when error
                // is non-null.
                Text(state.error ?: "", color = Color.Gray, fontSize = 13.sp)
                AppTextButton(onLoadMore) { Text("重试") }
            }
            state.hasMore -> AppTextButton(onLoadMore) { Text("加载更多返图") }
            // Reached only when nothing is loading, there is no error and no more pages, so an
            // empty list means there are no return photos at all.
            state.photos.isEmpty() -> Text("暂无返图", color = Color.Gray, fontSize = 13.sp)
            else -> Text("已显示全部返图", color = Color.Gray, fontSize = 13.sp)
        }
    }
}
