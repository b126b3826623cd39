/*
 * Factory that gives each caller a fresh Boolean state starting as false.
 */
package com.zenbedor.perler.ui.perler

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal val SessionRecordedInitializer: () -> MutableState<Boolean> = { mutableStateOf(false) }
