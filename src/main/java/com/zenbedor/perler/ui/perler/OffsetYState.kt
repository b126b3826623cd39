/*
 * Each invocation creates a new, independent Compose float state that starts at 0f.
 */
package com.zenbedor.perler.ui.perler

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.mutableFloatStateOf

internal object OffsetYState : () -> MutableFloatState {
    override fun invoke(): MutableFloatState = mutableFloatStateOf(0f)
}
