/*
 * Shows a modal consent dialog that neither the back button nor a tap outside can close, so the
 * user has to choose one of its two buttons. A scrollable column holds a bold title, a paragraph
 * with two tappable link spans, and a row with a decline button and an agree button. Tapping a
 * link passes a document title and address to onOpen, and the buttons call onDecline or onAgree.
 * The dialog keeps no state beyond the remembered text and the scroll position, and the caller
 * decides what happens after each callback, including when the dialog goes away.
 */
package com.zenbedor.perler.ui.privacy

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.zenbedor.perler.ui.common.AppTextButton
import com.zenbedor.perler.ui.theme.PerlerBrand

@Composable
fun PrivacyGate(
    onAgree: () -> Unit,
    onDecline: () -> Unit,
    onOpen: (title: String, url: String) -> Unit
) {
    // onDismissRequest does nothing and both dismiss flags are false, so the dialog leaves the
    // screen only when the caller stops composing PrivacyGate.
    Dialog(onDismissRequest = { }, properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)) {
        Surface(shape = RoundedCornerShape(8.dp), color = Color.White, modifier = Modifier.fillMaxWidth()) {
            // verticalScroll keeps the buttons reachable on short screens or with large font
            // sizes, and the 14dp spacing goes between the title, the paragraph and the button
            // row.
            Column(
                modifier = Modifier.padding(20.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text("欢迎使用拼豆饭", color = Color(0xFF222222), fontSize = 18.sp, fontWeight = FontWeight.Bold)
                // remember builds the annotated string once for this composition, so onClick looks
                // up annotations in the same instance that is drawn, and no keys are needed
                // because the content is fixed.
                val text = remember {
                    buildAnnotatedString {
                        append("拼豆饭需要您同意隐私政策，隐私信息很重要，请您务必仔细阅读拼豆饭")
                        // The "protocol" annotation carries the item that onClick matches on, and
                        // each pop() must follow its link so the annotation covers only the
                        // bracketed link text and not the plain text after it.
                        pushStringAnnotation("protocol", "privacy")
                        withStyle(SpanStyle(color = Color(0xFF1677FF))) { append("《隐私政策》") }
                        pop()
                        append("和")
                        pushStringAnnotation("protocol", "terms")
                        withStyle(SpanStyle(color = Color(0xFF1677FF))) { append("《用户协议》") }
                        pop()
                        append("，我们将严格按照隐私政策为您提供服务，并以专业的技术为您的信息安全保驾护航。")
                    }
                }
                ClickableText(
                    text = text,
                    style = TextStyle(color = Color(0xFF555555), fontSize = 14.sp, lineHeight = 23.sp),
                    onClick = { offset ->
                        // Open the document whose link annotation covers the tapped offset
                        text.getStringAnnotations("protocol", offset, offset).firstOrNull()?.let {
                            // A tap outside both links finds no annotation and does nothing, and
                            // an item other than these two also opens nothing.
                            if (it.item == "privacy") {
                                onOpen("隐私政策", "https://docs-host.example/share_files/private_policy_perler_android.html")
                            } else if (it.item == "terms") {
                                onOpen("用户协议", "https://docs-host.example/share_files/user_protocol_perler_android.html")
                            }
                        }
                    }
                )
                // Giving both buttons weight(1f) splits the row width equally, after the 10dp gap.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Neither button closes the dialog itself; they only report the choice to the
                    // caller.
                    AppTextButton(onDecline, Modifier.weight(1f)) { Text("我再想想") }
                    Button(
                        onClick = onAgree,
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(containerColor = PerlerBrand)
                    ) { Text("同意") }
                }
            }
        }
    }
}
