/*
 * Maps each bucket to its id, for use as a list key.
 */
package com.zenbedor.perler.ui.perler

internal object BucketIdKey : (OCRColorBucket) -> Any {
    override fun invoke(bucket: OCRColorBucket): Any {
        return bucket.id
    }
}
