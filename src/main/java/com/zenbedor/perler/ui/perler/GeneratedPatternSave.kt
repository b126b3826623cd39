/*
 * Renders the buckets into a bitmap for saving on a background dispatcher, then clears the saving
 * flag and hands any bitmap to onSaved.
 */
package com.zenbedor.perler.ui.perler

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class GeneratedPatternSave(
    private val onSaved: (Bitmap) -> Unit,
    private val context: Context,
    private val buckets: List<OCRColorBucket>,
    private val mirrored: MutableState<Boolean>,
    private val saving: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Render the bitmap off the main thread, using the current mirror flag.
        val bitmap = withContext(Dispatchers.Default) {
            AdjustedPatternRenderer.renderSave(context, buckets, mirrored.value)
        }
        // This runs before the null check, so a null render still ends the saving state.
        saving.value = false
        // onSaved runs only for a non-null bitmap, after withContext returns to the caller's
        // context.
        bitmap?.let(onSaved)
    }
}
