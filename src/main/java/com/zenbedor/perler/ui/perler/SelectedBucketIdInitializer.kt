/*
 * Factory for a nullable String state that starts with no bucket selected.
 */
package com.zenbedor.perler.ui.perler

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal val SelectedBucketIdInitializer: () -> MutableState<String?> = { mutableStateOf<String?>(null) }
