/*
 * Adapts a per-item span function into the index-based form a lazy grid uses, looking up
 * items[index] first.
 */
package com.zenbedor.perler.ui.mine

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class FavoritesItemSpan(
        private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
        private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        // An out-of-range index throws before span runs.
        return span.invoke(scope, items[index])
    }
}
