package com.zenbedor.perler.ui.xhs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** The import button's icon and label, drawn by XhsImportButtonContent so both follow loading. */
@Composable
internal fun RowScope.XhsImportButtonLabel(loading: MutableState<Boolean>) {
    remember(loading) { XhsImportButtonContent(loading) }(this)
}
