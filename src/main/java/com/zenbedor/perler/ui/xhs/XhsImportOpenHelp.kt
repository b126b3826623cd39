/*
 * Shows the help view by setting the shared help flag to true.
 */
package com.zenbedor.perler.ui.xhs

import androidx.compose.runtime.MutableState

private class XhsImportOpenHelp(
    private val showHelp: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showHelp.value = true
    }

}
