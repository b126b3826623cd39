/*
 * Stores two text-only lambdas for the return photo section, each built once through
 * composableLambdaInstance with its own integer key.
 */
package com.zenbedor.perler.ui.detail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

// Cached composable lambdas used by the return photo section.
object ComposableSingletonsReturnPhotoSectionKt {
    /**
     * The text has no styling, so font and colour come from the enclosing content.
     */
    internal val retryLabel = composableLambdaInstance(
        -2082453340,
        false,
        @Composable { _: RowScope ->
            Text(text = "重试")
        })

    /**
     * Same shape as retryLabel, with its own key and text.
     */
    internal val loadMoreLabel = composableLambdaInstance(
        -1818756315,
        false,
        @Composable { _: RowScope ->
            Text(text = "加载更多返图")
        })
}
