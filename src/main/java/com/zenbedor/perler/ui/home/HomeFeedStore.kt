/*
 * Keeps one HomeFeedState per category, created on first request, so each category's list and
 * scroll position survive switching away. selectedPage holds the chosen page index.
 */
package com.zenbedor.perler.ui.home

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zenbedor.perler.data.HomeCategory

class HomeFeedStore {
    var selectedPage by mutableStateOf(0)
    private val feeds = mutableStateMapOf<HomeCategory, HomeFeedState>()

    fun feed(category: HomeCategory): HomeFeedState = feeds.getOrPut(category) { HomeFeedState() }
}
