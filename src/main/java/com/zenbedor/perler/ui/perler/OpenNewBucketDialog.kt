/*
 * Switches from the move dialog to the new-bucket dialog, clearing the label input first so the
 * new dialog opens empty.
 */
package com.zenbedor.perler.ui.perler

import androidx.compose.runtime.MutableState

internal class OpenNewBucketDialog(private val moveDialog: MutableState<Boolean>, private val labelInput: MutableState<String>, private val newBucketDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        moveDialog.value = false
                        labelInput.value = ""
                        newBucketDialog.value = true
    }

}
