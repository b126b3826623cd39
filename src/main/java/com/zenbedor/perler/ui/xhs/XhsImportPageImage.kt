/*
 * Renders one pager page by loading the small variant of the image at that index through
 * RemoteOrLocalImage, filling the page, scaled to fit and clipped to 8 dp rounded corners.
 */
package com.zenbedor.perler.ui.xhs

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.zenbedor.perler.data.XhsImage
import com.zenbedor.perler.ui.common.RemoteOrLocalImage

internal class XhsImportPageImage(
    private val images: MutableState<List<XhsImage>>,
) : @Composable (PagerScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: PagerScope, page: Int) {
        // Indexes the list directly, so the page must be below the list size that the page count
        // reports.
        RemoteOrLocalImage(
            images.value[page].small,
            modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(8.dp)),
            contentScale = ContentScale.Fit,
        )
    }

}
