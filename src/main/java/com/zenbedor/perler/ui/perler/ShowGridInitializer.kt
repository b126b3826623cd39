/*
 * Factory that gives each caller a fresh Boolean state starting as true.
 */
package com.zenbedor.perler.ui.perler

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal val ShowGridInitializer: () -> MutableState<Boolean> = { mutableStateOf(true) }
