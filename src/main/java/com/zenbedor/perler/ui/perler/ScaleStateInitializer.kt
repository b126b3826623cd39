/*
 * Factory that gives each caller a fresh float state starting at 1.
 */
package com.zenbedor.perler.ui.perler

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.mutableFloatStateOf

internal val ScaleStateInitializer: () -> MutableFloatState = { mutableFloatStateOf(1f) }
