/*
 * Starts renaming one bucket by writing it into shared Compose state.
 */
package com.zenbedor.perler.ui.perler

import androidx.compose.runtime.MutableState

internal class BucketRenameAction(
    private val bucket: OCRColorBucket,
    private val renameBucket: MutableState<OCRColorBucket?>,
    private val labelInput: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        renameBucket.value = bucket
        // Seeds the label input with the current label so editing starts from it.
        labelInput.value = bucket.label
    }
}
