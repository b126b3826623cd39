/*
 * Holds two label lambdas for the image selection dialog: a bold 16sp confirm text and a grey 15sp
 * cancel text.
 */
package com.zenbedor.perler.ui.detail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Cached composable lambdas used by the pattern image selection dialog.
object ComposableSingletonsPatternImageSelectionDialogKt {
    /**
     * The RowScope parameter is unused. This label is larger and bolder than the cancel label.
     */
    internal val confirmLabel =
        @Composable { _: RowScope ->
            Text(
                text = "选当前图纸开始拼豆",
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
        }

    /**
     * Grey colour and a smaller size keep this label secondary to confirmLabel.
     */
    internal val cancelLabel =
        @Composable { _: RowScope ->
            Text(text = "取消", color = Color.Gray, fontSize = 15.sp)
        }
}
