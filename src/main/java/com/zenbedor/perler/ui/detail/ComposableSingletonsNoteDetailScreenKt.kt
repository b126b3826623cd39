/*
 * Keeps ready-made composable lambdas for the note detail screen in fields of a singleton object,
 * so every read of a field yields the same instance. The share icon and the bold label go through
 * composableLambdaInstance with fixed integer keys, while the list header is a bare lambda.
 */
package com.zenbedor.perler.ui.detail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Cached composable lambdas used by the note detail screen.
object ComposableSingletonsNoteDetailScreenKt {
    /**
     * The lambda takes no scope parameter, so it fits any content slot that expects none.
     */
    internal val shareIcon = composableLambdaInstance(
        -2129852614,
        false,
        @Composable {
            // Passing an explicit tint overrides the theme's content color for this icon.
            Icon(
                imageVector = Icons.Default.Share,
                contentDescription = "分享",
                modifier = Modifier.size(24.dp),
                tint = Color(0xFF222222)
            )
        })

    /**
     * The LazyItemScope parameter is ignored. It is there so the lambda matches a lazy list item's
     * content.
     */
    internal val returnPhotoHeader =
        @Composable { _: LazyItemScope ->
            Divider(thickness = 8.dp, color = Color(0xFFF2F2F2))
            Text(
                "返图",
                modifier = Modifier.padding(16.dp),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
        }

    /**
     * Only the weight is set, so size and colour come from the surrounding content.
     */
    internal val startPerlerLabel = composableLambdaInstance(
        1607648277,
        false,
        @Composable { _: RowScope ->
            Text(text = "开始拼豆", fontWeight = FontWeight.Bold)
        })
}
