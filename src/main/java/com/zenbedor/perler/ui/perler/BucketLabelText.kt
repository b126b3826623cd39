/*
 * Renders a bucket's label followed by its cell count in parentheses, stretched to the row's full
 * width; a bucket "A" holding three cells shows "A (3)".
 */
package com.zenbedor.perler.ui.perler

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class BucketLabelText(private val bucket: OCRColorBucket) {
@Composable
operator fun RowScope.invoke() {
                    Text(
                        "${bucket.label} (${bucket.cells.size})",
                        modifier = Modifier.fillMaxWidth()
                    )
                }

}
