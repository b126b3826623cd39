/*
 * Holds observable state for one note's detail page, plus two scroll fields outside Compose
 * tracking.
 */
package com.zenbedor.perler.ui.detail

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zenbedor.perler.data.NoteInfo

class NoteDetailPageState(initialNote: NoteInfo) {
    val returnPhotos = ReturnPhotoState()

    var detail by mutableStateOf(initialNote)
    /**
     * Starts as true, so the page opens in its loading state.
     */
    var loading by mutableStateOf(true)
    var error by mutableStateOf<String?>(null)
    var hasLoaded by mutableStateOf(false)
    var requestInFlight by mutableStateOf(false)
    var requestGeneration by mutableIntStateOf(0)
    var selectedImageIndex by mutableIntStateOf(0)
    /**
     * These are plain Ints, so writing them triggers no recomposition.
     */
    var firstVisibleItemIndex: Int = 0
    var firstVisibleItemScrollOffset: Int = 0

    fun retry() {
        error = null
        // The first retry moves the value from 0 to 1.
        requestGeneration++
    }

}
