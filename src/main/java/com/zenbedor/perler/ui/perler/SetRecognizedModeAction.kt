/*
 * Switches the paper display to recognized mode and hides the recognized prompt in one callback.
 */
package com.zenbedor.perler.ui.perler

import androidx.compose.runtime.MutableState

class SetRecognizedModeAction(
    private val paperMode: MutableState<PaperDisplayMode>,
    private val showRecognizedPrompt: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        paperMode.value = PaperDisplayMode.Recognized
        showRecognizedPrompt.value = false
    }
}
