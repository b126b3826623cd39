/*
 * Default content type function that returns null for any item.
 */
package com.zenbedor.perler.ui.perler

object ItemsDefaultContentType : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? {
        return null
    }
}
