/*
 * Adapts a per-item content-type function into a lookup by index over items.
 */
package com.zenbedor.perler.ui.perler

private class ItemContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
