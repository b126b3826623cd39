/*
 * Resets the import results by emptying the shared image list and clearing any stored error
 * message.
 */
package com.zenbedor.perler.ui.xhs

import androidx.compose.runtime.MutableState
import com.zenbedor.perler.data.XhsImage

private class XhsImportClearAction(
    private val images: MutableState<List<XhsImage>>,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        images.value = emptyList()
        error.value = null
    }

}
