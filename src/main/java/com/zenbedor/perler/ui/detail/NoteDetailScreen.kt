/*
 * Shows one note's detail: a pager of its images, a list of return photos with a load-more footer,
 * and a bottom bar with a favorite toggle and a button that starts a bead pattern from the
 * selected image. Loading result, selected image index, return photos and scroll position live in
 * the object that NoteDetailStore.stateFor returns, so they are still there when the screen is
 * composed again. The detail request runs only while nothing is loaded and no request is running,
 * and it is retried when requestGeneration changes. Return photos start loading only after the
 * detail has loaded. The start button asks checkPerlerImage, with a counter kept in
 * SharedPreferences, whether to open the selection dialog or push the Perler screen.
 */
package com.zenbedor.perler.ui.detail

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.GridOn
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenbedor.perler.data.ApiClient
import com.zenbedor.perler.data.LocalStore
import com.zenbedor.perler.data.NoteInfo
import com.zenbedor.perler.navigation.Navigator
import com.zenbedor.perler.navigation.Screen
import com.zenbedor.perler.ui.common.AppOutlinedButton
import com.zenbedor.perler.ui.common.ErrorState
import com.zenbedor.perler.ui.common.Header
import com.zenbedor.perler.ui.common.LoadingState
import com.zenbedor.perler.ui.common.RemoteOrLocalImage
import com.zenbedor.perler.ui.theme.PerlerBrand
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@Composable
fun NoteDetailScreen(note: NoteInfo, navigator: Navigator, store: NoteDetailStore) {
    val context = LocalContext.current
    // The "perler_ui" preferences hold the grid check counter that the start button reads and
    // increments.
    val ui = remember(context) { context.getSharedPreferences("perler_ui", Context.MODE_PRIVATE) }
    // The state object is kept across recompositions until the note id or the store changes, and
    // every effect below reads and writes it.
    val state = remember(note.id, store) { store.stateFor(note) }
    val scope = rememberCoroutineScope()
    // The favorite flag is read from LocalStore once per note, and after that it changes only
    // through the value that toggleFavorite returns.
    var isFav by remember(note.id) { mutableStateOf(LocalStore.isFavorite(context, note.id)) }
    // rememberSaveable keeps the dialog open across configuration changes and resets it for a
    // different note.
    var showPatternSelection by rememberSaveable(note.id) { mutableStateOf(false) }
    // The list starts at the position saved in the state, so coming back restores the scroll that
    // onDispose stored.
    val listState = rememberLazyListState(state.firstVisibleItemIndex, state.firstVisibleItemScrollOffset)
    // Keying on requestGeneration relaunches this effect when it changes, and the guard stops
    // recompositions or re-entry from fetching a detail that is already loaded or still loading.
    LaunchedEffect(note.id, state.requestGeneration) {
        if (state.hasLoaded || state.requestInFlight) return@LaunchedEffect
        state.loading = true; state.error = null; state.requestInFlight = true
        try {
            state.detail = ApiClient.noteDetail(note)
            state.hasLoaded = true
        } catch (e: Throwable) {
            // Cancellation, for example when the screen leaves composition, is rethrown so it is
            // not shown as a load error.
            if (e is CancellationException) throw e
            // A failure with a null message shows the fixed fallback text.
            state.error = e.message ?: "详情加载失败"
        } finally {
            // Both flags are cleared on success, failure and cancellation, because a
            // requestInFlight left true would make the guard above skip every later attempt.
            state.requestInFlight = false; state.loading = false
        }
    }
    // This runs once hasLoaded turns true, and the returnPhotos.hasLoaded check stops a second
    // first-page load when the screen is entered again.
    LaunchedEffect(note.id, state.hasLoaded) {
        if (state.hasLoaded && !state.returnPhotos.hasLoaded) {
            state.returnPhotos.loadMore(note.id)
        }
    }
    // Keep the scroll position in the page state so it survives leaving the screen
    DisposableEffect(note.id, listState) {
        // The position is copied back only when the list leaves composition or the keys change.
        onDispose {
            state.firstVisibleItemIndex = listState.firstVisibleItemIndex
            state.firstVisibleItemScrollOffset = listState.firstVisibleItemScrollOffset
        }
    }
    // The URL list is rebuilt from the current detail on every recomposition.
    val imgUrls = detailImageUrls(state.detail)
    // This clamps the selection when the image count changes: index 4 with 3 images becomes 2, and
    // with no images maxOf turns the upper bound of -1 into 0, so the index becomes 0.
    LaunchedEffect(imgUrls.size) {
        state.selectedImageIndex = state.selectedImageIndex
            .coerceIn(0, maxOf(0, imgUrls.lastIndex))
    }

    Column(Modifier.fillMaxSize().background(Color.White)) {
        // The header has an empty title and goes back on press; its trailing slot is a button that
        // copies the link.
        Header("", { navigator.back() }) {
            // The click puts the detail url on the clipboard with the title as its label, and the
            // safe call skips the copy if no ClipboardManager is returned.
            IconButton(
                onClick = {
                    val clipboard = context.getSystemService(ClipboardManager::class.java)
                    clipboard?.setPrimaryClip(ClipData.newPlainText(state.detail.title, state.detail.url))
                },
                Modifier.size(48.dp),
            ) {
                // The icon is drawn from three colored boxes stacked at the center, with the upper
                // two moved up by their offsets.
                Box(contentAlignment = Alignment.Center, modifier = Modifier.size(22.dp)) {
                    Box(Modifier.size(15.dp, 11.dp).background(Color(0xFFFFD18C), RoundedCornerShape(2.dp)))
                    Box(Modifier.size(15.dp, 6.dp).offset(y = (-4).dp).background(Color(0xFFFF9F2F), RoundedCornerShape(topStart = 2.dp, topEnd = 10.dp)))
                    Box(Modifier.size(5.dp).offset(y = (-3).dp).background(Color(0xFF6A9CFF)))
                }
            }
        }
        // Loading takes priority over an error, and the content is shown only when neither
        // applies.
        if (state.loading) LoadingState("正在加载详情...")
        else if (state.error != null) ErrorState(state.error ?: "详情加载失败") { state.retry() }
        else {
            // The weight lets the list fill the height left over, so the action row stays at the
            // bottom.
            LazyColumn(Modifier.weight(1f), listState) {
                // The selected index is passed down, and pager changes are written back into the
                // state.
                item { DetailImages(imgUrls, state.selectedImageIndex, { state.selectedImageIndex = it }, navigator, store) }
                item(key = "return-photo-header") { ReturnPhotoHeader() }
                val returnPhotos = state.returnPhotos
                // Keying by photo id keeps each row's identity as more pages are appended;
                // LazyColumn throws if two items share a key.
                itemsIndexed(returnPhotos.photos, key = { _, photo -> photo.id }) { idx, _ ->
                    ReturnPhotoItem(
                        photos = returnPhotos.photos,
                        navigator = navigator,
                        store = store,
                        index = idx,
                    )
                }
                // The footer's load-more runs in the screen's coroutine scope, so it is cancelled
                // when the screen leaves composition.
                item(key = "return-photo-footer") { ReturnPhotoFooter(state.returnPhotos) { scope.launch { state.returnPhotos.loadMore(note.id) } } }
            }
            Row(
                Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // toggleFavorite returns the new favorite status, which updates the icon and
                // label.
                AppOutlinedButton(
                    { isFav = LocalStore.toggleFavorite(context, state.detail) },
                    Modifier.weight(1f),
                ) {
                    Icon(
                        if (isFav) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                        null,
                        Modifier.size(18.dp),
                        tint = if (isFav) PerlerBrand else LocalContentColor.current,
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(if (isFav) "已收藏" else "收藏")
                }
                Button(
                    {
                        // The grid check count falls back to the older prompt counter
                        val currentCheckCount = ui.getInt(
                            "pattern_selection_grid_check_count",
                            ui.getInt("pattern_selection_prompt_shown_count", 0),
                        )
                        // For example, with a count of 1 and a note that has a grid image, a
                        // selected image whose grid is 0 is counted and needs selection, so the
                        // counter becomes 2 and the dialog opens.
                        val check = checkPerlerImage(state.detail, state.selectedImageIndex, currentCheckCount)
                        // The counter is incremented only for counted checks, so it stops growing
                        // once it reaches 3.
                        if (check.counted) {
                            ui.edit()
                                .putInt("pattern_selection_grid_check_count", currentCheckCount + 1)
                                .apply()
                        }
                        if (check.needsSelection) {
                            showPatternSelection = true
                        } else {
                            // Without a selection step the Perler screen opens directly, with a
                            // URL that may be null.
                            navigator.push(
                                Screen.Perler(
                                    perlerImageUrl(state.detail, state.selectedImageIndex),
                                    state.detail.title,
                                ),
                            )
                        }
                    },
                    Modifier.weight(1.6f),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = PerlerBrand,
                    ),
                ) {
                    Row(
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Filled.GridOn, null, Modifier.size(20.dp))
                        Spacer(Modifier.width(7.dp))
                        Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
                            Text("使用此图纸", fontWeight = FontWeight.SemiBold)
                            Text(
                                "开始拼豆",
                                color = Color.White,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Medium,
                            )
                        }
                        Spacer(Modifier.width(7.dp))
                        Icon(Icons.Filled.ArrowForward, null, Modifier.size(17.dp))
                    }
                }
            }
        }
    }
    // Picking an image closes the dialog, stores that index as the selection and opens the Perler
    // screen for it.
    if (showPatternSelection) {
        PatternImageSelectionDialog(
            note = state.detail,
            initialIndex = state.selectedImageIndex,
            store = store,
            onSelect = { index ->
                showPatternSelection = false
                state.selectedImageIndex = index
                navigator.push(Screen.Perler(perlerImageUrl(state.detail, index), state.detail.title))
            },
            onDismiss = { showPatternSelection = false },
        )
    }
}

/**
 * Keeps a horizontal pager and the caller's selected index in sync in both directions and opens
 * long images in a gallery on tap.
 */
@Composable
fun DetailImages(
    urls: List<String>,
    selectedIndex: Int,
    onSelectedIndexChange: (Int) -> Unit,
    navigator: Navigator,
    store: NoteDetailStore,
) {
    // Returning early on an empty list matters because coerceIn(0, -1) would throw.
    if (urls.isEmpty()) return
    val pagerState = rememberPagerState(
        initialPage = selectedIndex.coerceIn(0, urls.lastIndex),
        pageCount = { urls.size },
    )
    // An index changed from outside scrolls the pager, and the comparison avoids a scroll when the
    // page already matches.
    LaunchedEffect(selectedIndex, urls.size) {
        val target = selectedIndex.coerceIn(0, urls.lastIndex)
        if (pagerState.currentPage != target) pagerState.scrollToPage(target)
    }
    // snapshotFlow emits the current page first and then each change, which reports swipes back to
    // the caller.
    LaunchedEffect(pagerState) {
        snapshotFlow { pagerState.currentPage }
            .collect { onSelectedIndexChange(it) }
    }
    Box(
        Modifier
            .fillMaxWidth()
            .height(420.dp)
            .background(Color(0xFFF6F6F6)),
        contentAlignment = Alignment.TopStart,
    ) {
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize(),
            pageSpacing = 0.dp,
        ) { page ->
            val url = urls.getOrNull(page)
            val imageModifier = Modifier
                .fillMaxSize()
                .clickable {
                    // A tap opens a gallery of only the long-image URLs and does nothing when
                    // there are none. If the current image is not long, indexOf gives -1, which is
                    // raised to 0.
                    val longImages = urls.filter { url -> url.isLongImageUrl() }
                    if (longImages.isNotEmpty()) {
                        val currentUrl = urls[pagerState.currentPage.coerceIn(0, urls.lastIndex)]
                        navigator.push(
                            Screen.Gallery(
                                urls = longImages,
                                index = longImages.indexOf(currentUrl).coerceAtLeast(0),
                            ),
                        )
                    }
                }
            // Decoded bitmaps are cached in the store by URL so that pages revisited later can use
            // them again.
            RemoteOrLocalImage(
                source = url,
                modifier = imageModifier,
                contentScale = ContentScale.Fit,
                cachedBitmap = url?.let(store::cachedBitmap),
                onBitmapLoaded = { bitmap -> url?.let { store.cacheBitmap(it, bitmap) } },
            )
        }
        // The page counter, for example "2/3", appears only when there is more than one image.
        if (urls.size > 1) {
            Text(
                "${pagerState.currentPage + 1}/${urls.size}",
                Modifier
                    .align(Alignment.BottomEnd)
                    .padding(12.dp)
                    .background(Color(0x99000000), RoundedCornerShape(12.dp))
                    .padding(horizontal = 9.dp, vertical = 4.dp),
                color = Color.White,
                fontSize = 12.sp,
            )
        }
    }
}

/**
 * The first entry is note.url rather than built from img[0] when note.url is set; the rest are
 * baseUrl + img.url + imgSuffix. With 3 images: [url, base+img1+suffix, base+img2+suffix]. Blank
 * results are dropped.
 */
fun detailImageUrls(note: NoteInfo): List<String> {
    // With no images the list is just the note url, or empty if that url is blank.
    if (note.img.isEmpty()) return listOf(note.url).filter { it.isNotBlank() }
    return note.img.mapIndexed { index, img ->
        if (index == 0 && note.url.isNotBlank()) note.url else note.baseUrl + img.url + note.imgSuffix
    }.filter { it.isNotBlank() }
}

/**
 * Index 0 with a non-blank url gives note.url, and an index with no image falls back to note.url
 * or null. Otherwise the result is baseUrl + image.url with no imgSuffix, so index 1 gives baseUrl
 * + img[1].url.
 */
fun perlerImageUrl(note: NoteInfo, index: Int): String? {
    if (index == 0 && note.url.isNotBlank()) return note.url
    val image = note.img.getOrNull(index) ?: return note.url.takeIf { it.isNotBlank() }
    val remoteUrl = note.baseUrl + image.url
    return remoteUrl.takeIf { it.isNotBlank() }
}

// Only the first three checks of a note with grid images are counted
fun checkPerlerImage(note: NoteInfo, index: Int, checkCount: Int = 0): PerlerImageCheck {
    // Once the counter reaches 3, or when no image has a grid, the check counts nothing and lets
    // the user continue straight to the Perler screen.
    if (checkCount >= 3 || note.img.none { it.grid > 0 }) {
        return PerlerImageCheck(counted = false, needsSelection = false)
    }
    // An index outside the image list gives null, which also asks for selection.
    val selectedImage = note.img.getOrNull(index)
    return PerlerImageCheck(
        needsSelection = selectedImage == null || selectedImage.grid == 0,
        counted = true,
    )
}
