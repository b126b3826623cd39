package com.zenbedor.perler.ui.mine

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenbedor.perler.data.NoteInfo
import com.zenbedor.perler.data.PerlerHistory
import com.zenbedor.perler.navigation.Navigator
import com.zenbedor.perler.navigation.Screen

/**
 * The two counters of the 我的 tab. The counts come from the lists ProfileScreen re-reads whenever
 * the current screen changes, so they are fresh after returning from either list.
 */
@Composable
fun ProfileContent(favorites: List<NoteInfo>, navigator: Navigator, histories: List<PerlerHistory>) {
    Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        QuickAction("我的收藏", favorites.size.toString(), Modifier.weight(1f)) { navigator.push(Screen.Favorites) }
        QuickAction("拼豆历史", histories.size.toString(), Modifier.weight(1f)) { navigator.push(Screen.History) }
    }
}
