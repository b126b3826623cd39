package com.zenbedor.perler.ui.mine

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.zenbedor.perler.navigation.Navigator

/**
 * The menu item of the 我的 tab, led by the 小红书 import row (hence the name); the rows themselves
 * are built by [ProfileScreenItemContent].
 */
@Composable
fun LazyItemScope.ProfileXhsEntry(showXhsImport: MutableState<Boolean>, navigator: Navigator, context: Context) {
    val content = remember(showXhsImport, navigator, context) { ProfileScreenItemContent(showXhsImport, navigator, context) }
    with(content) { Content() }
}
