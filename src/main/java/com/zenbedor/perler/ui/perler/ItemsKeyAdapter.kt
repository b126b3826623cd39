/*
 * Turns a per-item key function into a lookup by index over items.
 */
package com.zenbedor.perler.ui.perler

class ItemsKeyAdapter(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
