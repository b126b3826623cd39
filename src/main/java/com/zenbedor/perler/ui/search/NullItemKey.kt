/*
 * Gives every item, null included, the same null key.
 */
package com.zenbedor.perler.ui.search

object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
