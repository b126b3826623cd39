package com.zenbedor.perler.ui.detail

import android.graphics.Bitmap
import android.util.LruCache
import com.zenbedor.perler.data.NoteInfo

/**
 * Lives as long as the app shell, so reopening a note shows its loaded detail, scroll position and
 * images again instead of refetching them.
 */
class NoteDetailStore {
    private val states = mutableMapOf<String, NoteDetailPageState>()
    // Bounded by bytes: detail and return photos are full-size images.
    private val bitmaps = object : LruCache<String, Bitmap>(48 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    /** One page state per note id; the first note passed for an id seeds it. */
    fun stateFor(note: NoteInfo): NoteDetailPageState = states.getOrPut(note.id) { NoteDetailPageState(note) }

    fun cachedBitmap(url: String): Bitmap? = bitmaps.get(url)

    fun cacheBitmap(url: String, bitmap: Bitmap) {
        bitmaps.put(url, bitmap)
    }
}
