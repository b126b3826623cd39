/*
 * Collects free-text feedback and submits it through ApiClient.sendFeedback from a coroutine tied
 * to this composition. The draft text, an in-flight flag and a result message are Compose state.
 * The button launches the send, the flag keeps the button disabled until the call finishes, and
 * the outcome appears as a line of text below the button.
 */
package com.zenbedor.perler.ui.feedback

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.zenbedor.perler.data.ApiClient
import com.zenbedor.perler.ui.common.Header

import kotlinx.coroutines.launch

@Composable
fun FeedbackScreen(onBack: () -> Unit) {
    // Saveable, so the draft survives configuration changes; sending and message below use plain
    // remember and reset instead.
    var content by rememberSaveable { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    var sending by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }

    Column(
        Modifier
            .fillMaxSize()
            .background(Color.White)
            .navigationBarsPadding()
    ) {
        Header(title = "意见反馈", onBack = onBack)
        Column(Modifier.padding(16.dp)) {
            OutlinedTextField(
                value = content,
                onValueChange = { content = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(180.dp),
                placeholder = { Text("说说你的建议或问题") }
            )
            Spacer(Modifier.height(12.dp))
            // Enabled only when no send is running and the trimmed text is non-empty, so
            // whitespace-only input like "   " can't be submitted and a second tap can't start a
            // parallel send.
            Button(
                onClick = {
                    scope.launch {
                        sending = true
                        // Any thrown exception goes to onFailure and becomes a visible message.
                        // The text is trimmed, so "  hi " is sent as "hi".
                        runCatching { ApiClient.sendFeedback(content.trim()) }
                            .onSuccess {
                                message = "提交成功，感谢反馈！"
                                // Cleared only on success, so a failed draft stays in the field
                                // for a retry.
                                content = ""
                            }
                            .onFailure {
                                message = "提交失败：${it.message ?: "请稍后再试"}"
                            }
                        // Reset after either outcome so the button becomes enabled again.
                        sending = false
                    }
                },
                enabled = !sending && content.trim().length >= 1,
                modifier = Modifier.fillMaxWidth()
            ) { Text(if (sending) "提交中..." else "提交") }
            // Null until the first attempt ends, so nothing shows before then; it keeps the last
            // result until the next attempt replaces it.
            message?.let { Text(it, modifier = Modifier.padding(top = 12.dp), color = Color(0xFF666666)) }
        }
    }
}
