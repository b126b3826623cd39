/*
 * Draws a reason's title as Text that fills the width the row allows. RowScope only limits where
 * it can be called.
 */
package com.zenbedor.perler.ui.perler

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
internal fun RowScope.ReasonTitleContent(reason: PerlerErrorReportReason) {
    Text(reason.title, modifier = Modifier.fillMaxWidth())
}
