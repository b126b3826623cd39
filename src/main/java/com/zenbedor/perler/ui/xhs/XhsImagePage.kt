package com.zenbedor.perler.ui.xhs

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.zenbedor.perler.data.XhsImage
import com.zenbedor.perler.ui.common.RemoteOrLocalImage

/** One pager page: the small variant fitted whole, as XhsImportPageImage draws it; choosing passes the hd one. */
@Composable
internal fun XhsImagePage(image: XhsImage) {
    RemoteOrLocalImage(image.small, Modifier.fillMaxSize().clip(RoundedCornerShape(8.dp)), ContentScale.Fit)
}
