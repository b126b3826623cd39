/*
 * Reports how many pager pages exist: the current size of the image list.
 */
package com.zenbedor.perler.ui.xhs

import androidx.compose.runtime.MutableState
import com.zenbedor.perler.data.XhsImage

private class XhsImportPageCount(
    private val images: MutableState<List<XhsImage>>,
) : () -> Int {
    override fun invoke() = images.value.size

}
