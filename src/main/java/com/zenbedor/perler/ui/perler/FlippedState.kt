/*
 * Each invocation creates a new, independent Compose Boolean state that starts false.
 */
package com.zenbedor.perler.ui.perler

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object FlippedState : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
