package com.zenbedor.perler.ui.detail

import androidx.compose.runtime.Composable
import com.zenbedor.perler.data.ReturnPhoto
import com.zenbedor.perler.navigation.Navigator

/** One list row of return photos; the list passes the index so the row reads the current list. */
@Composable
fun ReturnPhotoItem(photos: List<ReturnPhoto>, navigator: Navigator, store: NoteDetailStore, index: Int) {
    val photo = photos.getOrNull(index) ?: return
    ReturnPhotoCard(photo, navigator, store)
}
