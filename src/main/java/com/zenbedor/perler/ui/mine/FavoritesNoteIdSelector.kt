/*
 * Maps a NoteInfo to its id, widened to Any.
 */
package com.zenbedor.perler.ui.mine

import com.zenbedor.perler.data.NoteInfo

private val FavoritesNoteIdSelector: (NoteInfo) -> Any = { it.id }
