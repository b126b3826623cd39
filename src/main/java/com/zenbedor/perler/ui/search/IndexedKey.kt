/*
 * Turns a per-item key function into a lookup by index.
 */
package com.zenbedor.perler.ui.search

class IndexedKey(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
