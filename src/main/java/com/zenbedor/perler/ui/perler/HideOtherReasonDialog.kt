/*
 * Callback that passes false to setShowOtherErrorReason for the held state. Unlike
 * OtherReasonSubmit, it submits nothing.
 */
package com.zenbedor.perler.ui.perler

import androidx.compose.runtime.MutableState

internal class HideOtherReasonDialog(private val showOtherErrorReason: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        setShowOtherErrorReason(showOtherErrorReason, false)
    }
}
