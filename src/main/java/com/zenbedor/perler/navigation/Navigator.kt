/*
 * Keeps screens on a Compose-observed stack that starts at Main; back returns false instead of
 * removing the last entry.
 */
package com.zenbedor.perler.navigation

import androidx.compose.runtime.mutableStateListOf

class Navigator {
    val stack = mutableStateListOf<Screen>(Screen.Main)
    val current: Screen get() = stack.last()

    fun push(screen: Screen) { stack.add(screen) }
    fun replace(screen: Screen) { stack.clear(); stack.add(screen) }
    fun back(): Boolean {
        if (stack.size <= 1) return false
        stack.removeAt(stack.lastIndex)
        return true
    }
}
