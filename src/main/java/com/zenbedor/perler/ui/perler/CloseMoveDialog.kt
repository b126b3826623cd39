/*
 * Hides the move dialog by setting its visibility state to false.
 */
package com.zenbedor.perler.ui.perler

import androidx.compose.runtime.MutableState

internal class CloseMoveDialog(private val moveDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        moveDialog.value = false
    }

}
