package com.zenbedor.perler.ui.xhs

import androidx.compose.runtime.MutableState
import com.zenbedor.perler.data.XhsImage
import kotlinx.coroutines.CoroutineScope

/** The import button's action: reads the link text and fills images or error (see XhsImportExtractAction). */
internal fun submitImport(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    text: MutableState<String>,
    images: MutableState<List<XhsImage>>,
) = XhsImportExtractAction(scope, loading, error, text, images).invoke()
