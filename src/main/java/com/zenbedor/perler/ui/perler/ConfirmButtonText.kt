/*
 * Button caption that shows the move wording while no bucket is being renamed and the confirm
 * wording otherwise.
 */
package com.zenbedor.perler.ui.perler

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ConfirmButtonText(private val renaming: OCRColorBucket?) {
@Composable
operator fun RowScope.invoke() {
                Text(if (renaming == null) "移到" else "确定")
    }

}
