/*
 * Adapts a per-item key function into a lookup by index over items.
 */
package com.zenbedor.perler.ui.perler

internal class ItemKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
