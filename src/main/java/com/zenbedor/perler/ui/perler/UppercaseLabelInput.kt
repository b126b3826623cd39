/*
 * Text-field change handler that stores input uppercased; trimming happens only when a rename is
 * confirmed.
 */
package com.zenbedor.perler.ui.perler

import androidx.compose.runtime.MutableState

internal class UppercaseLabelInput(private val labelInput: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) {
        labelInput.value = text.uppercase()
    }

}
