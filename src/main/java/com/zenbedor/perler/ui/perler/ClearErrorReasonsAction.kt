/*
 * Hides the error reasons when called, by writing false into the shared Compose state.
 */
package com.zenbedor.perler.ui.perler

import androidx.compose.runtime.MutableState

class ClearErrorReasonsAction(
    private val showErrorReasons: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showErrorReasons.value = false
    }
}
