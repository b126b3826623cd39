/*
 * Suspend step that renders a preview of the buckets for the current mirror setting.
 */
package com.zenbedor.perler.ui.perler

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class GeneratedPatternPreviewRender(
    private val buckets: List<OCRColorBucket>,
    private val mirrored: MutableState<Boolean>,
) : suspend (CoroutineScope) -> AdjustedPatternRenderer.RenderedPattern? {
    override suspend fun invoke(scope: CoroutineScope): AdjustedPatternRenderer.RenderedPattern? {
        // The mirror flag is read at call time, so each run uses its latest value; no dispatcher
        // switch is made here.
        return AdjustedPatternRenderer.renderPreview(buckets, mirrored.value)
    }
}
