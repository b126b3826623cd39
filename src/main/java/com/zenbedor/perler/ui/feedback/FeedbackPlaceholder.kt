package com.zenbedor.perler.ui.feedback

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun FeedbackPlaceholder() {
    // Fixed prompt text that takes no parameters and reads no state.
    Text("告诉我们哪里不好用，或者你想要什么功能")
}
