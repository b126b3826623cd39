/*
 * Animates the pager to one fixed page index inside a launched coroutine, because
 * animateScrollToPage suspends and this invoke is not a suspend function.
 */
package com.zenbedor.perler.ui.xhs

import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class XhsImportScrollAction(
    private val scope: CoroutineScope,
    private val pagerState: PagerState,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        scope.launch { pagerState.animateScrollToPage(index) }
    }

}
