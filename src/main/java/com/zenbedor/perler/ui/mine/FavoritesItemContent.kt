/*
 * Draws the favorites grid cell at an index as a NoteCard that opens that note's detail screen
 * when clicked.
 */
package com.zenbedor.perler.ui.mine

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.zenbedor.perler.data.NoteInfo
import com.zenbedor.perler.navigation.Navigator
import com.zenbedor.perler.navigation.Screen
import com.zenbedor.perler.ui.home.NoteCard

private class FavoritesItemContent(private val items: List<Any?>, private val navigator: Navigator) {

    @Composable
    operator fun LazyGridItemScope.invoke(index: Int) {
        // Any entry that is null or not a NoteInfo makes this cast throw.
        val info = (items[index] as NoteInfo)
        NoteCard(note = info, onClick = { navigator.push(Screen.Detail(info)) })
    }
}
