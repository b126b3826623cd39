package com.zenbedor.perler.ui.home

import com.zenbedor.perler.data.ApiClient
import com.zenbedor.perler.data.HomeCategory
import com.zenbedor.perler.data.NotePage

/** The home feed's single source of pages, so the grid never builds request URLs itself. */
object HomeRepository {
    suspend fun loadCategory(category: HomeCategory, page: Int): NotePage = ApiClient.fetchNotes(category, page)
}
