/*
 * Keeps a paged, id-de-duplicated list of return photos as Compose state. Each loadMore call
 * requests the page at nextPage, merges it, advances the counter and repeats while a page adds
 * nothing new and more remain. The loading flag turns away overlapping calls, and failures other
 * than cancellation become the error text.
 */
package com.zenbedor.perler.ui.detail

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zenbedor.perler.data.ReturnPhoto
import com.zenbedor.perler.data.ReturnPhotoPage
import com.zenbedor.perler.data.ReturnPhotoService
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

class ReturnPhotoState {
    var photos: List<ReturnPhoto> by mutableStateOf(listOf())
        private set

    var loading: Boolean by mutableStateOf(false)
        private set

    var error: String? by mutableStateOf(null)
        private set

    var hasLoaded: Boolean by mutableStateOf(false)
        private set

    var hasMore: Boolean by mutableStateOf(true)
        private set

    /**
     * Next page to request, starting at 1.
     */
    private var nextPage: Int = 1

    suspend fun loadMore(
        noteId: String,
        fetch: suspend (String, Int) -> ReturnPhotoPage = { id, page -> ReturnPhotoService.fetchPage(id, page) },
    ) {
        if (loading || !hasMore) return
        loading = true
        error = null
        try {
            val beforeCount = photos.size
            var page = fetch(noteId, nextPage)
            // Keep fetching further pages while a page adds no new photos.
            while (true) {
                currentCoroutineContext().ensureActive()
                // A mismatched page fails the load and leaves nextPage unchanged.
                if (page.currentPage != nextPage) {
                    throw IllegalStateException("返图加载失败，请重试")
                }
                val ids = mutableSetOf<String>()
                // The first occurrence of each id wins, so existing photos keep their place and
                // repeats are dropped.
                photos = (photos + page.list).filter { ids.add(it.id) }
                // With pages = 3, fetching page 3 sets hasMore false.
                hasMore = nextPage < page.pages
                nextPage += 1
                if (!hasMore || photos.size != beforeCount) {
                    break
                }
                page = fetch(noteId, nextPage)
            }
            hasLoaded = true
        } catch (cause: CancellationException) {
            // Rethrown so cancellation is not reported as a load error.
            throw cause
        } catch (_: Exception) {
            error = "返图加载失败，请重试"
        } finally {
            loading = false
        }
    }
}
