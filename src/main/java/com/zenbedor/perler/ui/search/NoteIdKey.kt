/*
 * Keys a note by its id, ignoring its other fields.
 */
package com.zenbedor.perler.ui.search

import com.zenbedor.perler.data.NoteInfo

internal object NoteIdKey : (NoteInfo) -> Any {
    override fun invoke(note: NoteInfo): Any = note.id
}
