/*
 * Returns null for any argument, whatever the history item is.
 */
package com.zenbedor.perler.ui.mine

private val HistoryItemDefaultKey: (Any?) -> Any? = { null }
