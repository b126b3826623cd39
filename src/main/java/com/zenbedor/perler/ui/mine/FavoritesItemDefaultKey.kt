/*
 * Key function that ignores its argument and returns null for every item.
 */
package com.zenbedor.perler.ui.mine

private val FavoritesItemDefaultKey: (Any?) -> Any? = { null }
