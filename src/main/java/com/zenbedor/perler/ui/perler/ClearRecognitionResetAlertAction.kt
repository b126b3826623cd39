/*
 * Dismisses the recognition reset alert when called, by writing false into the shared state.
 */
package com.zenbedor.perler.ui.perler

import androidx.compose.runtime.MutableState

class ClearRecognitionResetAlertAction(
    private val showRecognitionResetAlert: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showRecognitionResetAlert.value = false
    }
}
