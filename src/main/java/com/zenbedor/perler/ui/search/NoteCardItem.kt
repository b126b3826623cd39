/*
 * Renders the note at a grid index as a NoteCard paired with an OpenNoteAction for that same note.
 */
package com.zenbedor.perler.ui.search

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

import com.zenbedor.perler.data.NoteInfo
import com.zenbedor.perler.navigation.Navigator
import com.zenbedor.perler.ui.home.NoteCard

class NoteCardItem(
    private val items: List<*>,
    private val navigator: Navigator,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // Every item reached here must be a NoteInfo, or the cast throws.
        val note = items[index] as NoteInfo
        NoteCard(note, OpenNoteAction(navigator, note))
    }
}
