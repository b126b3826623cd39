/*
 * When invoked, passes the chosen image's hd value to the caller's onSelect callback.
 */
package com.zenbedor.perler.ui.xhs

import com.zenbedor.perler.data.XhsImage

private class XhsImportSelectAction(
    private val onSelect: (String) -> Unit,
    private val selected: XhsImage,
) : () -> Unit {
    override fun invoke() {
        onSelect(selected.hd)
    }

}
