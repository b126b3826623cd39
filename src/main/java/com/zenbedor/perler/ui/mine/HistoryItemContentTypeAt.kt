package com.zenbedor.perler.ui.mine

private class HistoryItemContentTypeAt(
        private val contentType: (Any?) -> Any?,
        private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Result may be null; it is whatever contentType gives for items[p1].
     */
    override fun invoke(p1: Int): Any? {
        return contentType.invoke(items[p1])
    }

}
