/*
 * Hides the help view by setting the shared help flag to false.
 */
package com.zenbedor.perler.ui.xhs

import androidx.compose.runtime.MutableState

internal class XhsImportCloseHelp(
    private val showHelp: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showHelp.value = false
    }

}
