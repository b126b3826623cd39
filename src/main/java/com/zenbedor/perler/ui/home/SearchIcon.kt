package com.zenbedor.perler.ui.home

import androidx.compose.runtime.Composable
import com.zenbedor.perler.ui.common.AppIcon
import com.zenbedor.perler.ui.common.AppIcons

/** The home bar's search entry, the same glyph the search screen shows in its field. */
@Composable
fun SearchIcon() {
    AppIcon(AppIcons.Search, "搜索图纸")
}
