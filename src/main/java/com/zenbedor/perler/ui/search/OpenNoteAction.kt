/*
 * Each invocation pushes a new detail screen for the note captured at construction onto the
 * navigator.
 */
package com.zenbedor.perler.ui.search

import com.zenbedor.perler.data.NoteInfo
import com.zenbedor.perler.navigation.Navigator
import com.zenbedor.perler.navigation.Screen

internal class OpenNoteAction(
    private val navigator: Navigator,
    private val note: NoteInfo,
) : () -> Unit {
    override fun invoke() { navigator.push(Screen.Detail(note)) }
}
