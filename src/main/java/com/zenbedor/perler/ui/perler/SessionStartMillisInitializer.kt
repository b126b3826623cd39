/*
 * Factory for a Long state that holds the wall-clock milliseconds read at the moment it is
 * invoked.
 */
package com.zenbedor.perler.ui.perler

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.mutableLongStateOf

internal val SessionStartMillisInitializer: () -> MutableLongState = { mutableLongStateOf(System.currentTimeMillis()) }
