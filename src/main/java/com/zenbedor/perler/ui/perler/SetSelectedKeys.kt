package com.zenbedor.perler.ui.perler

import androidx.compose.runtime.MutableState

/** Replaces the selection with a new set, so Compose readers of it recompose. */
internal fun setSelectedKeys(selectedKeys: MutableState<Set<String>>, keys: Set<String>) {
    selectedKeys.value = keys
}
