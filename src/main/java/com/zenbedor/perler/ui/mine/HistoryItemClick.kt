/*
 * Click handler that opens the Perler screen for one history entry, passing its source and title.
 */
package com.zenbedor.perler.ui.mine

import com.zenbedor.perler.data.PerlerHistory
import com.zenbedor.perler.navigation.Navigator
import com.zenbedor.perler.navigation.Screen

internal class HistoryItemClick(private val navigator: Navigator, private val item: PerlerHistory) : () -> Unit {
    override fun invoke() {
        navigator.push(Screen.Perler(item.source, item.title))
    }
}
