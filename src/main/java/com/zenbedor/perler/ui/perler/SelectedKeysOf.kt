package com.zenbedor.perler.ui.perler

import androidx.compose.runtime.MutableState

/** Reads the current selection; one place so every reader sees the same state object. */
internal fun selectedKeysOf(selectedKeys: MutableState<Set<String>>): Set<String> = selectedKeys.value
