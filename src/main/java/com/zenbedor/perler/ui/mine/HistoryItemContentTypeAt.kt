package com.zenbedor.perler.ui.mine

private class HistoryItemContentTypeAt(
        private val contentType: (Any?) -> Any?,
        private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Result may be null; it is whatever contentType gives for items[index].
     */
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }

}
