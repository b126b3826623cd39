/*
 * Supplies a fresh Compose text state, initially empty, each time it is invoked.
 */
package com.zenbedor.perler.ui.search

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object KeywordStateFactory : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
