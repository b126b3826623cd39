/*
 * Dismisses the recognized prompt when called, by writing false into the shared Compose state.
 */
package com.zenbedor.perler.ui.perler

import androidx.compose.runtime.MutableState

class ClearRecognizedPromptAction(
    private val showRecognizedPrompt: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showRecognizedPrompt.value = false
    }
}
