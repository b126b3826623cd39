/*
 * Renders the body of a dialog for importing a pattern image from a shared Xiaohongshu link, with
 * two modes chosen by whether the caller's image list is empty. In link mode, the user types or
 * pastes a link and submits it through submitImport, which receives the shared text, loading,
 * error and image states. In picker mode, those images appear in a pager with a thumbnail strip,
 * and confirming passes the chosen image's hd URL to onSelect. All state lives in MutableState
 * objects owned by the caller, so this code only reads and writes them.
 */
package com.zenbedor.perler.ui.xhs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Link
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenbedor.perler.data.XhsImage
import com.zenbedor.perler.ui.common.AppTextButton
import com.zenbedor.perler.ui.common.RemoteOrLocalImage
import com.zenbedor.perler.ui.theme.PerlerBrand

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Extends BoxWithConstraintsScope so that maxWidth and maxHeight of the enclosing box can size the
 * panel and the pager.
 */
@Composable
internal fun BoxWithConstraintsScope.XhsImportBoxContent(
    images: MutableState<List<XhsImage>>,
    onSelect: (String) -> Unit,
    onBack: () -> Unit,
    text: MutableState<String>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    showHelp: MutableState<Boolean>,
    clipboard: ClipboardManager,
    scope: CoroutineScope,
) {
    // Keeps a 16dp margin on each side and caps the width at 440dp: a 400dp box gives 368dp, while
    // a 600dp box gives 568dp, capped to 440dp.
    val panelWidth = (maxWidth - 32.dp).coerceAtMost(440.dp)
    // Sets the pager height to 38% of the box height, clamped to 150..300dp: an 800dp box gives
    // 304dp, clamped to 300dp; a 300dp box gives 114dp, raised to 150dp.
    val imageHeight = (maxHeight * 0.38f).coerceIn(150.dp, 300.dp)
    // The height cap leaves a 32dp margin; content taller than that scrolls inside the inner
    // column, while the header row stays fixed.
    Column(
        modifier = Modifier.width(panelWidth).heightIn(max = maxHeight - 32.dp)
            .clip(RoundedCornerShape(18.dp)).background(Color.White),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(Modifier.fillMaxWidth().height(56.dp).padding(start = 20.dp, end = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("从小红书链接导入图纸", Modifier.weight(1f), fontSize = 17.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            // The close icon only calls onBack; it does not reset any of the shared states.
            IconButton(onBack) { Icon(Icons.Default.Close, null) }
        }
        Divider(color = Color(0xFFE8E8E8))
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // An empty image list means link-entry mode; as soon as the list holds any image, the
            // picker replaces the input.
            if (images.value.isEmpty()) {
                Row(
                    Modifier.fillMaxWidth().height(52.dp).clip(RoundedCornerShape(10.dp)).background(Color(0xFFF2F2F6)).padding(horizontal = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Icon(Icons.Default.Link, null, Modifier.size(20.dp), tint = Color.Gray)
                    // Each edit also clears error, so a message about an earlier attempt
                    // disappears once the link changes.
                    BasicTextField(
                        value = text.value,
                        onValueChange = { value ->
                            text.value = value
                            error.value = null
                        },
                        modifier = Modifier.weight(1f),
                        singleLine = true,
                        textStyle = TextStyle(color = Color.Black, fontSize = 14.sp),
                        decorationBox = { innerTextField ->
                            Box {
                                // The hint is drawn under the real field only while the text is
                                // empty, and it vanishes with the first character.
                                if (text.value.isEmpty()) Text("粘贴小红书链接", color = Color(0xFFB7B7BD), fontSize = 14.sp)
                                innerTextField()
                            }
                        },
                    )
                    // Replaces the whole field with the clipboard text rather than inserting at
                    // the cursor; an empty or missing clipboard falls through orEmpty to the blank
                    // branch and sets an error instead.
                    AppTextButton(onClick = {
                        val value = clipboard.getText()?.text.orEmpty()
                        if (value.isNotBlank()) {
                            text.value = value
                            error.value = null
                        } else {
                            error.value = "剪贴板里没有链接"
                        }
                    }, modifier = Modifier.background(Color.White, RoundedCornerShape(8.dp))) { Text("粘贴", color = Color(0xFF606067), fontSize = 12.sp) }
                }
                // Only flips the caller-owned help flag; nothing in this function reads it.
                AppTextButton(onClick = { showHelp.value = !showHelp.value }, modifier = Modifier.height(30.dp)) {
                    Text("如何获取图纸链接", color = Color(0xFF2B6BF3), fontSize = 13.sp)
                }
                // The message line is present only while error is non-null.
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp) }
                // Disabled for blank text and while loading is true, so a second tap cannot start
                // another import before the first one finishes.
                Button(
                    onClick = { submitImport(scope, loading, error, text, images) },
                    enabled = text.value.isNotBlank() && !loading.value,
                    modifier = Modifier.fillMaxWidth().height(46.dp),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = PerlerBrand, disabledContainerColor = Color(0xFFC8C8CC), disabledContentColor = Color.White),
                ) { XhsImportButtonLabel(loading) }
            } else {
                // The page count is read through a lambda, so it follows the current size of the
                // list.
                val pager = rememberPagerState(pageCount = { images.value.size })
                // Clamps the pager page into the list's range, which is non-empty in this branch:
                // a pager left on page 4 of 5 images shows page 1 after the list becomes 2 images.
                val page = pager.currentPage.coerceIn(images.value.indices)
                val selectedImage = images.value[page]
                // Each page's content comes from XhsImportPageImage(images), invoked with the
                // pager scope and the page index.
                HorizontalPager(pager, Modifier.fillMaxWidth().height(imageHeight)) { index ->
                    XhsImportPageImage(images)(this, index)
                }
                // Shows a 1-based counter, so index 2 of five images reads "3 / 5".
                Text("${page + 1} / ${images.value.size}", Modifier.fillMaxWidth(), color = Color.Gray, fontSize = 13.sp, textAlign = TextAlign.Center)
                Row(
                    Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Only the thumbnail of the current page gets a 2dp red border. The others get a
                    // transparent one, since a 0dp border is still drawn as a hairline.
                    images.value.forEachIndexed { index, image ->
                        RemoteOrLocalImage(
                            image.small,
                            Modifier.size(54.dp).clip(RoundedCornerShape(6.dp)).border(if (page == index) 2.dp else 0.dp, if (page == index) PerlerBrand else Color.Transparent, RoundedCornerShape(6.dp)).clickable {
                                // scrollToPage suspends, so it runs in the passed scope; it jumps
                                // to the page without animation.
                                scope.launch { pager.scrollToPage(index) }
                            },
                            ContentScale.Crop,
                        )
                    }
                }
                // Uses the clamped page, so the image sent is the one counted above; the
                // thumbnails load the small URL, but onSelect gets the hd one.
                Button(onClick = { onSelect(selectedImage.hd) }, Modifier.fillMaxWidth().height(46.dp), shape = RoundedCornerShape(10.dp), colors = ButtonDefaults.buttonColors(containerColor = PerlerBrand)) { Text("✓ 使用这张图纸", fontSize = 14.sp) }
                // Emptying the list returns to link mode; text is kept, so the same link can be
                // submitted again, and any old error is cleared.
                AppTextButton(onClick = {
                    images.value = emptyList()
                    error.value = null
                }, modifier = Modifier.fillMaxWidth()) { Text("换个图纸", color = Color(0xFF606067), fontSize = 13.sp) }
            }
        }
    }
}
