/*
 * Maps a PerlerHistory entry to its id, widened to Any.
 */
package com.zenbedor.perler.ui.mine

import com.zenbedor.perler.data.PerlerHistory

private val HistoryItemIdSelector: (PerlerHistory) -> Any = { it.id }
