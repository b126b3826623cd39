/*
 * Runs or continues a note search and keeps page, results, loading and error in step with the
 * newest request. Each coroutine checks its captured version before writing anything, so only the
 * latest request changes the screen.
 */
package com.zenbedor.perler.ui.search

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.zenbedor.perler.data.ApiClient
import com.zenbedor.perler.data.LocalStore
import com.zenbedor.perler.data.NoteInfo
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The search RunSearch starts, over state held in MutableState objects so a press reads current
 * values. loadMore = false starts a new search for the trimmed keyword from page 1; true fetches
 * the page after the current one for the submitted keyword. The request version makes answers of
 * superseded requests write nothing.
 */
internal fun search(
    focusManager: FocusManager, keyboard: SoftwareKeyboardController?, scope: CoroutineScope,
    keyword: MutableState<String>, submittedKeyword: MutableState<String>, loading: MutableState<Boolean>,
    page: MutableIntState, totalPages: MutableIntState, requestVersion: MutableIntState, searchJob: MutableState<Job?>,
    results: MutableState<List<NoteInfo>>, context: Context, gridState: LazyGridState, error: MutableState<String?>,
    history: MutableState<List<String>>, loadMore: Boolean,
) {
    // Load-more reuses the submitted keyword, so text typed into the field since then does not mix
    // into the next page.
    val text = if (loadMore) submittedKeyword.value else keyword.value.trim()
    if (text.isBlank()) return
    // For example, on page 3 of 3, or while a page is loading, load-more sends nothing; loading
    // never blocks a new search.
    if (loadMore && (loading.value || page.intValue >= totalPages.intValue)) return
    if (!loadMore) {
        requestVersion.intValue += 1
        searchJob.value?.cancel()
        keyword.value = text
        submittedKeyword.value = text
        results.value = emptyList()
        page.intValue = 1
        totalPages.intValue = 1
        focusManager.clearFocus()
        keyboard?.hide()
    }
    val version = requestVersion.intValue
    searchJob.value = scope.launch {
        loading.value = true
        error.value = null
        try {
            // From page 2 this asks for page 3; a new search always asks for page 1.
            val result = ApiClient.searchNotes(text, if (loadMore) page.intValue + 1 else 1)
            if (version == requestVersion.intValue) {
                page.intValue = result.currentPage
                totalPages.intValue = result.pages
                // distinctBy keeps the first copy, so a note that shifted onto the next page stays
                // at its earlier place.
                results.value = if (loadMore) (results.value + result.list).distinctBy { it.id } else result.list
                LocalStore.addSearchHistory(context, text)
                history.value = LocalStore.searchHistory(context)
                if (!loadMore) withContext(Dispatchers.Main) { gridState.scrollToItem(0) }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (version == requestVersion.intValue) error.value = e.message ?: "搜索失败"
        } finally {
            // A superseded request leaves loading alone, because the newer request now owns it.
            if (version == requestVersion.intValue) loading.value = false
        }
    }
}
