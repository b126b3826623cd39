package com.zenbedor.perler.ui.mine

import androidx.compose.runtime.Composable
import com.zenbedor.perler.data.NoteInfo
import com.zenbedor.perler.navigation.Navigator
import com.zenbedor.perler.navigation.Screen
import com.zenbedor.perler.ui.home.NoteCard

/** A favourite drawn as the home feed draws notes, so both lists look alike; it opens the note's detail. */
@Composable
fun FavoriteCard(note: NoteInfo, navigator: Navigator) {
    NoteCard(note) { navigator.push(Screen.Detail(note)) }
}
