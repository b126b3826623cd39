package com.zenbedor.perler.ui.detail

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.zenbedor.perler.data.NoteInfo
import com.zenbedor.perler.ui.common.AppTextButton
import com.zenbedor.perler.ui.common.RemoteOrLocalImage
import com.zenbedor.perler.ui.theme.PerlerBrand

/**
 * Asks which of the note's images to bead when the selected one is not a pattern: the user swipes
 * to a pattern and confirms it; the index passed to onSelect is the page shown.
 */
@Composable
fun PatternImageSelectionDialog(
    note: NoteInfo,
    initialIndex: Int,
    store: NoteDetailStore,
    onSelect: (Int) -> Unit,
    onDismiss: () -> Unit,
) {
    val urls = detailImageUrls(note)
    val pagerState = rememberPagerState(initialPage = initialIndex.coerceIn(0, maxOf(0, urls.lastIndex)), pageCount = { urls.size })
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(12.dp), color = Color.White) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("选择要拼的图纸", color = Color(0xFF222222), fontSize = 17.sp, fontWeight = FontWeight.Bold)
                val grid = note.img.getOrNull(pagerState.currentPage)?.grid ?: 0
                Text(
                    if (grid > 0) "第 ${pagerState.currentPage + 1}/${urls.size} 张是图纸" else "第 ${pagerState.currentPage + 1}/${urls.size} 张不是图纸，请左右滑动选择",
                    color = Color(0xFF777777),
                    fontSize = 13.sp,
                )
                HorizontalPager(pagerState, Modifier.fillMaxWidth().height(300.dp)) { page ->
                    val url = urls[page]
                    Box(Modifier.fillMaxSize().background(Color(0xFFF6F6F6))) {
                        RemoteOrLocalImage(
                            source = url,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Fit,
                            cachedBitmap = store.cachedBitmap(url),
                            onBitmapLoaded = { bitmap: Bitmap -> store.cacheBitmap(url, bitmap) },
                        )
                    }
                }
                Button(
                    { onSelect(pagerState.currentPage) },
                    Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = PerlerBrand),
                ) { ComposableSingletonsPatternImageSelectionDialogKt.confirmLabel(this) }
                AppTextButton(onDismiss, Modifier.fillMaxWidth()) {
                    ComposableSingletonsPatternImageSelectionDialogKt.cancelLabel(this)
                }
            }
        }
    }
}
