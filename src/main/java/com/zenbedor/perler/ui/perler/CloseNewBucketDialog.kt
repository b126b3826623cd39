/*
 * Hides the new-bucket dialog and also drops the bucket being renamed, so both states reset
 * together.
 */
package com.zenbedor.perler.ui.perler

import androidx.compose.runtime.MutableState

internal class CloseNewBucketDialog(private val newBucketDialog: MutableState<Boolean>, private val renameBucket: MutableState<OCRColorBucket?>) : () -> Unit {
    override fun invoke() {
        newBucketDialog.value = false
                    renameBucket.value = null
    }

}
