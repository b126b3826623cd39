package com.zenbedor.perler.ui.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** The "返图" section title; its body is the shared singleton lambda, drawn in this item's scope. */
@Composable
fun LazyItemScope.ReturnPhotoHeader() {
    ComposableSingletonsNoteDetailScreenKt.returnPhotoHeader(this)
}
