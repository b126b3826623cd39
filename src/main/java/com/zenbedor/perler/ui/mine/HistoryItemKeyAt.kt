package com.zenbedor.perler.ui.mine

private class HistoryItemKeyAt(
        private val key: (Any?) -> Any,
        private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * p1 must be a valid index into items, otherwise this throws.
     */
    override fun invoke(p1: Int): Any {
        return key.invoke(items[p1])
    }
}
