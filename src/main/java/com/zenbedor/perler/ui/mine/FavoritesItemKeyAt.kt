package com.zenbedor.perler.ui.mine

private class FavoritesItemKeyAt(
        private val key: (Any?) -> Any,
        private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * index must be a valid index into items, otherwise this throws.
     */
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
