/*
 * Builds the profile tab and the favorites and history screens from lists read through LocalStore,
 * plus a duration formatter. ProfileScreen re-reads favorites and histories whenever
 * navigator.current changes. It lays out the header, content and Xhs entry in a LazyColumn and
 * composes XhsImportContent while a shared boolean state is true. FavoritesScreen reads its list
 * at creation and once more in a LaunchedEffect. HistoryScreen keeps its list, a filter index and
 * a hidden flag in state, and refreshes its entries only when it becomes visible after having been
 * hidden.
 */
package com.zenbedor.perler.ui.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenbedor.perler.data.LocalStore
import com.zenbedor.perler.navigation.Navigator
import com.zenbedor.perler.navigation.Screen
import com.zenbedor.perler.ui.common.AppTextButton
import com.zenbedor.perler.ui.common.EmptyState
import com.zenbedor.perler.ui.common.Header
import com.zenbedor.perler.ui.xhs.XhsImportContent

@Composable
fun ProfileScreen(navigator: Navigator) {
    val context = LocalContext.current
    // The state object itself, not its value, is handed to ProfileXhsEntry. Its value decides
    // below whether the import overlay is composed. It uses plain remember, so it resets to false
    // if the screen is recreated.
    val showXhsImport = remember { mutableStateOf(false) }
    // Keyed on navigator.current, so the store is read again each time the current screen changes
    // instead of being cached for the composable's lifetime.
    val favorites = remember(navigator.current) { LocalStore.favorites(context) }
    val histories = remember(navigator.current) { LocalStore.histories(context) }

    LazyColumn(Modifier
        .fillMaxSize()
        .background(Color(0xFFF4F4F4))) {
        item { ProfileHeader() }
        item { ProfileContent(favorites, navigator, histories) }
        item { ProfileXhsEntry(showXhsImport, navigator, context) }
    }
    // Both callbacks clear the flag. On import the flag is cleared before the Perler screen is
    // pushed, so the overlay leaves composition on the next pass.
    if (showXhsImport.value) {
        XhsImportContent(
            onDismiss = { showXhsImport.value = false },
            onImport = { source ->
                showXhsImport.value = false
                navigator.push(Screen.Perler(source, "小红书导入图纸"))
            }
        )
    }
}

/**
 * The large value is stacked above the grey title. The caller's modifier comes before clickable,
 * so size or weight set by the caller also bounds the click area.
 */
@Composable
fun QuickAction(title: String, value: String, modifier: Modifier, onClick: () -> Unit) {
    Card(modifier = modifier.clickable(onClick = onClick), colors = CardDefaults.cardColors(containerColor = Color.White)) {
        Column(Modifier
            .fillMaxWidth()
            .padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(value, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text(title, color = Color(0xFF555555))
        }
    }
}

@Composable
fun ProfileMenu(title: String, onClick: () -> Unit) {
    // The title's weight(1f) takes the remaining width and pushes the chevron to the end. The
    // divider is emitted after every row, including the last one.
    Row(
        Modifier
            .fillMaxWidth()
            .background(Color.White)
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(title, Modifier.weight(1f), fontSize = 16.sp)
        Text("›", color = Color(0xFFAAAAAA), fontSize = 22.sp)
    }
    Divider(color = Color(0xFFEDEDED))
}

@Composable
fun FavoritesScreen(navigator: Navigator) {
    val context = LocalContext.current
    // The read inside remember gives the first frame data. The LaunchedEffect below reads once
    // more after the first composition, and nothing else refreshes the list while this screen
    // stays composed.
    val favorites = remember { mutableStateOf(LocalStore.favorites(context)) }

    Column(Modifier
        .fillMaxSize()
        .background(Color(0xFFF4F4F4))
        .navigationBarsPadding()) {
        Header("我的收藏", onBack = { navigator.back() })
        if (favorites.value.isEmpty()) {
            EmptyState("还没有收藏图纸")
        } else {
            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Items are keyed by id. A duplicate id in the favorites list makes the lazy grid
                // throw.
                items(favorites.value, key = { it.id }) { note ->
                    FavoriteCard(note, navigator = navigator)
                }
            }
        }
    }
    LaunchedEffect(Unit) {
        favorites.value = LocalStore.favorites(context)
    }
}

@Composable
fun HistoryScreen(navigator: Navigator, isVisible: Boolean) {
    val context = LocalContext.current
    val saved = remember { mutableStateOf(LocalStore.histories(context)) }
    // Index 0 means all, 1 means not completed, 2 means completed. rememberSaveable keeps the
    // chosen tab across recreation, while the list itself is read from the store again.
    val filter = rememberSaveable { mutableStateOf(0) }
    val wasHiddenByOverlay = remember { mutableStateOf(false) }
    // Recomputed on every recomposition. Any index other than 1 or 2 shows the whole list.
    val filtered = when (filter.value) {
        1 -> saved.value.filterNot { it.completed }
        2 -> saved.value.filter { it.completed }
        else -> saved.value
    }
    // When the screen becomes visible again after being covered, refresh the shown entries from the store
    LaunchedEffect(isVisible) {
        // On the first run with isVisible true, the flag is still false, so nothing happens
        // because the list was just read in remember.
        if (!isVisible) {
            wasHiddenByOverlay.value = true
        } else if (wasHiddenByOverlay.value) {
            val latestById = LocalStore.histories(context).associateBy { it.id }
            // Only entries already shown are replaced by their latest version. The map walks the
            // old list, so shown [a, b] with store [b2, c] gives [a, b2]: c is not added and a
            // stays.
            saved.value = saved.value.map { latestById[it.id] ?: it }
            wasHiddenByOverlay.value = false
        }
    }

    Column(Modifier
        .fillMaxSize()
        .background(Color(0xFFF4F4F4))
        .navigationBarsPadding()) {
        Header("拼豆历史", onBack = { navigator.back() })
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            listOf("全部", "待拼", "已完成").forEachIndexed { index, label ->
                val selected = filter.value == index
                AppTextButton(
                    onClick = { filter.value = index },
                    modifier = Modifier
                        .weight(1f)
                        .height(44.dp)
                        .semantics { this.selected = selected },
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.textButtonColors(
                        containerColor = if (selected) Color(0xFF3883FF) else Color(0xFFF2F2F7),
                        contentColor = if (selected) Color.White else Color.Black
                    )
                ) {
                    Text(label, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                }
            }
        }
        // With filter 0 and a non-empty history, filtered is never empty. So the last message only
        // appears for filter 2, or for an unknown index while history is non-empty.
        if (filtered.isEmpty()) {
            EmptyState(
                when {
                    saved.value.isEmpty() -> "还没有拼豆历史"
                    filter.value == 1 -> "暂无待拼的拼豆记录"
                    else -> "暂无已完成的拼豆记录"
                }
            )
        } else {
            // Keying on the filter builds a fresh LazyColumn per tab, so switching tabs starts at
            // the top instead of keeping the previous scroll offset.
            key(filter.value) {
                LazyColumn {
                    // isVisible is forwarded so each card knows whether the screen is currently
                    // covered.
                    items(filtered, key = { it.id }) { history ->
                        HistoryCard(history, isVisible = isVisible, navigator = navigator)
                    }
                }
            }
        }
    }
}

/**
 * Negative input is clamped to zero. For 3725 seconds, hours is 1 and minutes is 2, so the hours
 * form is used and the 5 seconds are dropped. For 125 seconds, the minutes form shows 2 minutes
 * and 5 seconds, and below one minute only seconds are shown.
 */
internal fun formatPerlerDuration(seconds: Long): String {
    val clamped = seconds.coerceAtLeast(0)
    val hours = clamped / 3600
    val minutes = (clamped % 3600) / 60
    val remain = clamped % 60
    return when {
        hours > 0 -> "${hours}小时${minutes}分钟"
        minutes > 0 -> "${minutes}分钟${remain}秒"
        else -> "${remain}秒"
    }
}
