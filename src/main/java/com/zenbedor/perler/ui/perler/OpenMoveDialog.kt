/*
 * Shows the move dialog by setting its visibility state to true.
 */
package com.zenbedor.perler.ui.perler

import androidx.compose.runtime.MutableState

internal class OpenMoveDialog(private val moveDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        moveDialog.value = true
    }

}
