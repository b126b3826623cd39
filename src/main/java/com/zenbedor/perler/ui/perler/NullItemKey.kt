/*
 * A function that ignores its item and always returns null.
 */
package com.zenbedor.perler.ui.perler

private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
