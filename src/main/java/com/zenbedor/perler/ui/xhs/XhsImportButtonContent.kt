/*
 * Draws the inner row of the extract button from a shared loading flag: a white 18 dp spinner
 * while loading, otherwise an 18 dp sparkle icon, then an 8 dp gap and a bold label. Because the
 * state's value is read during composition, flipping the flag recomposes this content.
 */
package com.zenbedor.perler.ui.xhs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class XhsImportButtonContent(
    private val loading: MutableState<Boolean>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        if (loading.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = Color.White,
                strokeWidth = 2.dp
            )
        } else {
            Icon(
                Icons.Default.AutoAwesome,
                contentDescription = null,
                modifier = Modifier.size(18.dp)
            )
        }
        Spacer(Modifier.width(8.dp))
        // The label switches on the same flag as the icon above, so icon and text always change
        // together in one recomposition.
        Text(if (loading.value) "识别中..." else "识别链接图片", fontWeight = FontWeight.Bold)
    }

}
