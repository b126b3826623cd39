/*
 * Launches a coroutine that trims the entered text, asks ApiClient for image links, and stores
 * either the list or an error message in shared state, with the loading flag set around the call.
 */
package com.zenbedor.perler.ui.xhs

import androidx.compose.runtime.MutableState
import com.zenbedor.perler.data.ApiClient
import com.zenbedor.perler.data.XhsImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class XhsImportExtractAction(
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val text: MutableState<String>,
    private val images: MutableState<List<XhsImage>>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            loading.value = true
            error.value = null
            runCatching { ApiClient.extractXhsImages(text.value.trim()) }
                .onSuccess { if (it.isEmpty()) { error.value = "没有识别到图片，请检查链接" } else { images.value = it } }
                .onFailure { error.value = it.message ?: "导入失败" }
            loading.value = false
        }
    }

}
