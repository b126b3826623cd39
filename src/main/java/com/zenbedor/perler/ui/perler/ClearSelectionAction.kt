/*
 * Empties the set of selected cell keys, leaving no cell selected.
 */
package com.zenbedor.perler.ui.perler

import androidx.compose.runtime.MutableState

internal class ClearSelectionAction(private val selectedKeys: MutableState<Set<String>>) : () -> Unit {
    override fun invoke() {
        selectedKeys.value = emptySet()
    }

}
