/*
 * Renders the profile screen's menu as one lazy-list item: a fixed run of ProfileMenu rows
 * followed by a centred grey caption. The class carries the import-dialog flag, navigator and
 * context so that each row can build its click action. Most actions are remembered, keyed on the
 * state or navigator they capture.
 */
package com.zenbedor.perler.ui.mine

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zenbedor.perler.navigation.Navigator
import com.zenbedor.perler.navigation.Screen
import com.zenbedor.perler.util.openMarket

internal class ProfileScreenItemContent(
    private val showXhsImport: MutableState<Boolean>,
    private val navigator: Navigator,
    private val context: Context,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Keying remember on the state object means the action is rebuilt only when a different
        // MutableState is passed in.
        ProfileMenu("从小红书链接导入", remember(showXhsImport) { xhsImportAction(showXhsImport) })
        ProfileMenu("意见反馈", remember(navigator) { feedbackAction(navigator) })
        ProfileMenu("隐私政策", remember(navigator) { { navigator.push(Screen.Protocol("隐私政策", "https://docs.example/share_files/private_policy_perler_android.html")) } })
        ProfileMenu("用户协议", remember(navigator) { { navigator.push(Screen.Protocol("用户协议", "https://docs.example/share_files/user_protocol_perler_android.html")) } })
        // This lambda is not remembered, so every recomposition creates a new one.
        ProfileMenu("给好评鼓励我们做的更好") { openMarket(context) }
        Text(
            text = "版本 1.0", modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp), color = Color(0xFF888888), textAlign = TextAlign.Center
        )
    }
}
