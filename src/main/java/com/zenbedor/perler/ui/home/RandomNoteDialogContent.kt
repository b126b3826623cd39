package com.zenbedor.perler.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenbedor.perler.data.NoteInfo
import com.zenbedor.perler.ui.common.AppOutlinedButton
import com.zenbedor.perler.ui.common.AppTextButton
import com.zenbedor.perler.ui.common.LoadingState
import com.zenbedor.perler.ui.theme.PerlerBrand

/** The random dialog's body: loading, the error with a retry, or the drawn note with open. */
@Composable
fun RandomNoteDialogContent(
    onDismiss: () -> Unit,
    loading: Boolean,
    note: NoteInfo?,
    onOpen: (NoteInfo) -> Unit,
    error: String?,
    onRetry: () -> Unit,
) {
    Column(
        Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(12.dp)).padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("随机图纸", color = Color(0xFF222222), fontSize = 17.sp, fontWeight = FontWeight.Bold)
        when {
            loading -> LoadingState("正在抽取图纸...", compact = true)
            // The card takes only the height left, so a tall cover never pushes the buttons away.
            note != null -> Box(Modifier.weight(1f, fill = false)) { NoteCard(note) { onOpen(note) } }
            else -> {
                Text(error ?: "没有抽到图纸", color = Color(0xFF777777))
                AppOutlinedButton(onRetry) { Text("重试") }
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            AppTextButton(onDismiss, Modifier.weight(1f)) { Text("关闭") }
            if (note != null && !loading) {
                Button(
                    { onOpen(note) },
                    Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = PerlerBrand),
                ) { Text("查看图纸") }
            }
        }
    }
}
