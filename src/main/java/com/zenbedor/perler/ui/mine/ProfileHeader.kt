package com.zenbedor.perler.ui.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Title bar of the 我的 tab. The tab is a root screen with no back action, so it is a plain title rather than the shared Header. */
@Composable
fun ProfileHeader() {
    // The white reaches under the status bar, as Header's background does.
    Text(
        "我的",
        Modifier.fillMaxWidth().background(Color.White).statusBarsPadding().padding(horizontal = 20.dp, vertical = 16.dp),
        fontSize = 24.sp,
        fontWeight = FontWeight.Bold,
    )
}
