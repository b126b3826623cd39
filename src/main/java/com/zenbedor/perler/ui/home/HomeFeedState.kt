/*
 * Holds the paged note list for one feed, along with its loading flags and saved scroll position.
 * load fetches page 1 on refresh or the next page otherwise. The notes list is replaced on
 * refresh, or appended to and de-duplicated by id.
 */
package com.zenbedor.perler.ui.home

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zenbedor.perler.data.NoteInfo
import com.zenbedor.perler.data.NotePage
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import java.util.concurrent.CancellationException

class HomeFeedState {
    var notes by mutableStateOf(emptyList<NoteInfo>())
    var page by mutableStateOf(1)
    var totalPages by mutableStateOf(1)
    var loading by mutableStateOf(false)
    var loadingMore by mutableStateOf(false)
    var initialized by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var scrollIndex by mutableStateOf(0)
    var scrollOffset by mutableStateOf(0)

    /** Kept here rather than in the grid so swiping away from the category and back keeps its place. */
    fun saveScrollPosition(index: Int, offset: Int) {
        scrollIndex = index
        scrollOffset = offset
    }

    internal suspend fun load(refresh: Boolean, fetch: suspend (Int) -> NotePage) {
        // Calls made while a load is running are dropped, not queued.
        if (loading || loadingMore) return
        if (!refresh && page >= totalPages) return
        if (refresh) loading = true else loadingMore = true
        error = null
        try {
            val data = fetch(if (refresh) 1 else page + 1)
            // If the coroutine was cancelled during the fetch, this throws before any result is
            // written.
            currentCoroutineContext().ensureActive()
            page = data.currentPage
            totalPages = data.pages
            // distinctBy keeps the first occurrence, so a note repeated on a later page keeps its
            // earlier position.
            notes = if (refresh) data.list else (notes + data.list).distinctBy(NoteInfo::id)
            initialized = true
        } catch (e: CancellationException) {
            // Cancellation is rethrown so it is not recorded as an error.
            throw e
        } catch (e: Exception) {
            error = e.message ?: "加载失败"
            // A failed first load still counts as initialized, so the error can be shown.
            initialized = true
        } finally {
            loading = false
            loadingMore = false
        }
    }
}
