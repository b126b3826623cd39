/*
 * Text-change callback that forwards each new value unaltered to setOtherErrorReason. Trimming
 * happens only on submit, in OtherReasonSubmit.
 */
package com.zenbedor.perler.ui.perler

import androidx.compose.runtime.MutableState

internal class OtherReasonChanged(private val otherErrorReason: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) {
        setOtherErrorReason(otherErrorReason, text)
    }
}
