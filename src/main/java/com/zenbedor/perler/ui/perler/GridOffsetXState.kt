/*
 * Each invocation creates a new, independent Compose integer state that starts at zero.
 */
package com.zenbedor.perler.ui.perler

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

internal object GridOffsetXState : () -> MutableIntState {
    override fun invoke(): MutableIntState = mutableIntStateOf(0)
}
