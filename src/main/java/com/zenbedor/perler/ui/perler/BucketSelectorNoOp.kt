/*
 * Empty click handler for selectors that need no action.
 */
package com.zenbedor.perler.ui.perler

internal object BucketSelectorNoOp : () -> Unit {
    override fun invoke() {}
}
