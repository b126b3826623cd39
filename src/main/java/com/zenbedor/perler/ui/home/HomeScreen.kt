/*
 * Builds the home feed: a row of category tabs above a horizontal pager, where each page is a
 * two-column staggered grid of note cards. The pager's current page picks the highlighted tab and
 * is written back to store.selectedPage, so a newly created pager opens on the last page shown.
 * Each page reads its own HomeFeedState from the store, which holds its notes, paging counters,
 * flags and scroll position. NoteGrid starts the first load, saves scrolling and requests further
 * pages near the end, using HomeRepository.loadCategory as the page loader. Tapping a card pushes
 * a detail screen, and the daily tab adds a card that opens a dialog drawing one random note from
 * ApiClient.
 */
package com.zenbedor.perler.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import androidx.compose.foundation.lazy.staggeredgrid.items
import androidx.compose.foundation.lazy.staggeredgrid.rememberLazyStaggeredGridState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.zenbedor.perler.data.ApiClient
import com.zenbedor.perler.data.HomeCategory
import com.zenbedor.perler.data.NoteInfo
import com.zenbedor.perler.navigation.Navigator
import com.zenbedor.perler.navigation.Screen
import com.zenbedor.perler.ui.common.ErrorState
import com.zenbedor.perler.ui.common.LoadingState
import com.zenbedor.perler.ui.common.RemoteOrLocalImage

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

@Composable
fun HomeScreen(
    navigator: Navigator,
    store: HomeFeedStore,
    canLoadContent: Boolean = true
) {
    val categories = HomeCategory.entries
    val tabsState = rememberLazyListState()
    // A stored page outside 0..lastIndex is clamped, so a stored -1 opens page 0.
    val pagerState = rememberPagerState(
        initialPage = store.selectedPage.coerceIn(0, categories.lastIndex),
        pageCount = { categories.size }
    )
    val scope = rememberCoroutineScope()
    // Reading currentPage here makes the screen recompose when the page settles. The value is
    // clamped again before it indexes categories.
    val selectedIndex = pagerState.currentPage.coerceIn(0, categories.lastIndex)
    val selected = categories[selectedIndex]

    // Keyed on pagerState, so one collector runs per pager. snapshotFlow emits the starting page
    // and then each distinct change, keeping the store in step with swipes and tab taps alike.
    LaunchedEffect(pagerState) {
        snapshotFlow { pagerState.currentPage }.collect { page -> store.selectedPage = page }
    }
    // Scroll the selected tab into view when it is not fully visible.
    LaunchedEffect(selectedIndex) {
        // Offsets are compared with the viewport bounds. A tab that is not laid out at all (null)
        // also triggers the scroll.
        val visible = tabsState.layoutInfo.visibleItemsInfo.firstOrNull { it.index == selectedIndex }
        if (visible == null ||
            visible.offset < tabsState.layoutInfo.viewportStartOffset ||
            visible.offset + visible.size > tabsState.layoutInfo.viewportEndOffset
        ) {
            tabsState.animateScrollToItem(selectedIndex)
        }
    }
    Column(Modifier.fillMaxSize().background(Color(0xFFF4F4F4))) {
        Row(
            modifier = Modifier.fillMaxWidth().statusBarsPadding().background(Color.White).padding(start = 14.dp, top = 8.dp, end = 12.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            LazyRow(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(22.dp),
                state = tabsState
            ) {
                // Keying by category name keeps each tab's item identity stable across
                // recompositions.
                itemsIndexed(categories, key = { _, category -> category.name }) { index, category ->
                    HomeTab(index, category, categories, scope, pagerState, selected)
                }
            }
            IconButton(
                onClick = { navigator.push(Screen.Search) },
                modifier = Modifier.size(48.dp)
            ) {
                SearchIcon()
            }
        }
        // Each page gets the feed for its own category. Pages that leave composition rebuild their
        // grid from that feed's saved state.
        HorizontalPager(state = pagerState, modifier = Modifier.weight(1f)) { page ->
            NoteGrid(categories[page], navigator, store.feed(categories[page]), canLoadContent)
        }
    }
}

@Composable
fun NoteGrid(
    category: HomeCategory,
    navigator: Navigator,
    feed: HomeFeedState,
    canLoadContent: Boolean = true
) {
    var showRandomDialog by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // These values are read only when the state is first created, so a page coming back into
    // composition resumes where feed last saved it.
    val gridState = rememberLazyStaggeredGridState(
        initialFirstVisibleItemIndex = feed.scrollIndex,
        initialFirstVisibleItemScrollOffset = feed.scrollOffset
    )

    // Does nothing while content is blocked. The coroutine runs in this grid's scope, so leaving
    // composition cancels an in-flight load.
    fun loadNotes(refresh: Boolean) {
        if (!canLoadContent) return
        scope.launch {
            feed.load(refresh) { page -> HomeRepository.loadCategory(category, page) }
        }
    }

    // Refreshes only while the feed has never initialized and nothing is loading. The flags are
    // keys so the check runs again whenever either changes.
    LaunchedEffect(category, canLoadContent, feed.initialized, feed.loading) {
        if (canLoadContent && !feed.initialized && !feed.loading) {
            loadNotes(refresh = true)
        }
    }
    LaunchedEffect(gridState) {
        snapshotFlow { gridState.firstVisibleItemIndex to gridState.firstVisibleItemScrollOffset }
            .collect { (index, offset) -> feed.saveScrollPosition(index, offset) }
    }
    // Reading layoutInfo during composition recomposes on scroll, which restarts the effect below
    // whenever the last visible index changes.
    val lastVisibleIndex = gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index
    // Load the next page once the last visible item is within three of the end.
    LaunchedEffect(canLoadContent, lastVisibleIndex, feed.notes.size, feed.page, feed.totalPages) {
        if (!canLoadContent) return@LaunchedEffect
        // The index is re-read inside the effect to get the layout as it is when the effect runs.
        val lastVisible = gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: return@LaunchedEffect
        // Grid indices count every item, including the daily random card. With 20 notes, the check
        // passes at grid index 17 and above. On the daily tab, grid index 17 is note 16, so
        // loading starts one note earlier there. It also requires more pages remaining and no page
        // already loading.
        if (lastVisible >= feed.notes.size - 3 && feed.page < feed.totalPages && !feed.loadingMore) {
            loadNotes(refresh = false)
        }
    }

    Box(Modifier.fillMaxSize()) {
        // Order matters here. The loading and error screens replace the grid only while there are
        // no notes yet, so a refresh or error with notes on hand keeps the list visible.
        when {
            // This empty grid keeps the same padding but is not bound to gridState, so the saved
            // scroll position is left untouched while loading is blocked.
            !canLoadContent -> LazyVerticalStaggeredGrid(
                columns = StaggeredGridCells.Fixed(2),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(10.dp),
                verticalItemSpacing = 10.dp,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {}
            (feed.loading || !feed.initialized) && feed.notes.isEmpty() -> LoadingState("正在下载图纸...")
            // Retry performs a full refresh of this category.
            feed.error != null && feed.notes.isEmpty() -> ErrorState(feed.error ?: "加载失败") { loadNotes(refresh = true) }
            else -> LazyVerticalStaggeredGrid(
                columns = StaggeredGridCells.Fixed(2),
                modifier = Modifier.fillMaxSize(),
                state = gridState,
                contentPadding = PaddingValues(10.dp),
                verticalItemSpacing = 10.dp,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                if (category == HomeCategory.Daily) {
                    item {
                        RandomNoteCard { showRandomDialog = true }
                    }
                }
                // Note ids are the item keys, so they must be unique within the feed because lazy
                // grids reject duplicate keys.
                items(feed.notes, key = { it.id }) { note ->
                    NoteCard(note) { navigator.push(Screen.Detail(note)) }
                }
                if (feed.loadingMore) {
                    // FullLine spans both columns, so the indicator sits under the whole grid.
                    item(span = StaggeredGridItemSpan.FullLine) { LoadingMoreIndicator() }
                }
            }
        }
        // The dialog sits in the Box so it overlays any of the states above. Its flag is cleared
        // before navigating so it does not reappear on return.
        if (showRandomDialog) {
            RandomNoteDialog(
                onDismiss = { showRandomDialog = false },
                onOpen = { note ->
                    showRandomDialog = false
                    navigator.push(Screen.Detail(note))
                }
            )
        }
    }
}

/**
 * Shows the image at the height given by cardAspect, a "置顶" badge in the top-right corner when
 * istop is 1, and the title limited to two lines.
 */
@Composable
fun NoteCard(note: NoteInfo, onClick: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Box {
            RemoteOrLocalImage(
                source = note.url,
                modifier = Modifier.fillMaxWidth().aspectRatio(cardAspect(note)),
                contentScale = ContentScale.Crop
            )
            if (note.istop == 1) {
                Text(
                    "置顶",
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .background(
                            color = Color(0xCCEA3348),
                            shape = RoundedCornerShape(bottomStart = 5.dp)
                        )
                        .padding(horizontal = 7.dp, vertical = 4.dp),
                    color = Color.White,
                    fontSize = 11.sp
                )
            }
        }
        Text(
            text = note.title,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 9.dp),
            color = Color(0xFF252525),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            fontSize = 14.sp,
            lineHeight = 19.sp
        )
    }
}

/**
 * Returns width divided by height for aspectRatio. Both sides are raised to at least 1, so zero or
 * negative sizes never divide by zero. A 0×0 note gives 1. Images taller than 1.75 times their
 * width are capped: 300×900 gives 1/1.75 ≈ 0.571 instead of 0.333, while 400×600 stays 0.667.
 */
fun cardAspect(note: NoteInfo): Float {
    val width = note.w.coerceAtLeast(1).toFloat()
    val height = note.h.coerceAtLeast(1).toFloat()
    val aspect = width / height
    return if (height / width > 1.75f) {
        1f / 1.75f
    } else {
        aspect
    }
}

@Composable
fun RandomNoteCard(onClick: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        RandomNoteCardContent()
    }
}

/**
 * Loading, error and note live in remembered state, so each opening of the dialog starts fresh and
 * discards them on close.
 */
@Composable
fun RandomNoteDialog(onDismiss: () -> Unit, onOpen: (NoteInfo) -> Unit) {
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var note by remember { mutableStateOf<NoteInfo?>(null) }
    val scope = rememberCoroutineScope()

    fun fetchRandom() {
        scope.launch {
            // Resetting all three first makes a retry show the loading state rather than the
            // previous note or error.
            loading = true
            error = null
            note = null
            try {
                note = ApiClient.randomNote()
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (cause: Exception) {
                // Falls back to a fixed message when the exception carries none.
                error = cause.message ?: "没有抽到图纸"
            } finally {
                // Runs on success, failure and cancellation, so loading never stays set after a
                // finished attempt.
                loading = false
            }
        }
    }

    // Unit key: the first draw happens once, when the dialog enters composition.
    LaunchedEffect(Unit) { fetchRandom() }
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        BoxWithConstraints(Modifier.fillMaxSize().padding(16.dp), contentAlignment = Alignment.Center) {
            // Retry runs fetchRandom in the dialog's own scope, so it is cancelled along with the dialog.
            RandomNoteDialogContent(
                onDismiss = onDismiss,
                loading = loading,
                note = note,
                onOpen = onOpen,
                error = error,
                onRetry = ::fetchRandom
            )
        }
    }
}
