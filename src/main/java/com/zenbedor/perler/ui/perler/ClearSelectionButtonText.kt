/*
 * Single-line semibold caption for the clear-selection button, sized 13sp in compact layouts and
 * 14sp otherwise, so the row can shrink without the caption wrapping.
 */
package com.zenbedor.perler.ui.perler

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal class ClearSelectionButtonText(private val compact: Boolean) {
@Composable
operator fun RowScope.invoke() {
                Text(
                "清空选择",
                fontSize = if (compact) 13.sp else 14.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1
            )
    }

}
