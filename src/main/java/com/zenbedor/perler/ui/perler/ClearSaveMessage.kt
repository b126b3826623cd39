/*
 * Dismisses the save message by setting its state back to null.
 */
package com.zenbedor.perler.ui.perler

import androidx.compose.runtime.MutableState

internal class ClearSaveMessage(private val saveMessage: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        saveMessage.value = null
    }

}
