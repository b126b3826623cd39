/*
 * Draws a dimmed full-screen overlay that keeps the link text, found images, loading, error and
 * help flag in remembered state. It passes these, with the clipboard and a coroutine scope, to
 * XhsImportBoxContent, and lays a help card over it while showHelp is true.
 */
package com.zenbedor.perler.ui.xhs

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenbedor.perler.data.XhsImage
import com.zenbedor.perler.ui.common.AppTextButton

/**
 * The 小红书 import overlay. It owns every piece of the dialog's state, so closing it (leaving
 * composition) forgets the link and images. onImport gets the chosen image's hd URL.
 */
@Composable
fun XhsImportContent(onDismiss: () -> Unit, onImport: (String) -> Unit) {
    // Plain remember, not rememberSaveable, so these values are also lost when the Activity is
    // recreated.
    val text = remember { mutableStateOf("") }
    val images = remember { mutableStateOf(emptyList<XhsImage>()) }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val showHelp = remember { mutableStateOf(false) }
    val clipboard = LocalClipboardManager.current
    // Coroutines started with this scope are cancelled once the overlay leaves composition.
    val scope = rememberCoroutineScope()
    // The help card has no separate back handling, so back closes the whole overlay even while
    // help is shown.
    BackHandler(onBack = onDismiss)
    // The empty pointerInput makes the scrim the hit target, so the list underneath takes no taps.
    BoxWithConstraints(Modifier.fillMaxSize().background(Color(0x99000000)).pointerInput(Unit) {}, contentAlignment = Alignment.Center) {
        // Composed before the help card, so the card is drawn above it in the box.
        XhsImportBoxContent(images, onImport, onDismiss, text, loading, error, showHelp, clipboard, scope)
        if (showHelp.value) {
            // The outer padding sits outside the white background, which leaves a margin around
            // the card.
            Column(
                Modifier.padding(32.dp).background(Color.White, RoundedCornerShape(14.dp)).padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text("如何获取图纸链接", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text("1. 在小红书打开想做的图纸笔记\n2. 点右上角分享，选择「复制链接」\n3. 回到这里点「粘贴」，再点「识别链接图片」", fontSize = 14.sp, lineHeight = 22.sp)
                // Remembered per state object, so recomposition reuses the same click handler.
                AppTextButton(onClick = remember(showHelp) { XhsImportCloseHelp(showHelp) }, Modifier.fillMaxWidth()) { Text("知道了") }
            }
        }
    }
}
