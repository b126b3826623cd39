/*
 * Factory that gives each caller a fresh Compose state starting at PaperDisplayMode.Original.
 */
package com.zenbedor.perler.ui.perler

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal val PaperModeInitializer: () -> MutableState<PaperDisplayMode> = { mutableStateOf(PaperDisplayMode.Original) }
