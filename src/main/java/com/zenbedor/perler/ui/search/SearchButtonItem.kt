/*
 * Draws a full-width text button with a search icon inside a lazy grid item and gives it a
 * RunSearch built from this item's state. It holds the same fifteen values as RunSearch and
 * forwards them in identical order, so both classes must change together whenever the search state
 * gains or loses a field, and the argument order must stay aligned with the search function.
 */
package com.zenbedor.perler.ui.search

import android.content.Context

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

import com.zenbedor.perler.data.NoteInfo
import com.zenbedor.perler.ui.common.AppIcon
import com.zenbedor.perler.ui.common.AppIcons
import com.zenbedor.perler.ui.common.AppTextButton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class SearchButtonItem(
    private val focusManager: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val scope: CoroutineScope,
    private val keyword: MutableState<String>,
    private val submittedKeyword: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val page: MutableIntState,
    private val totalPages: MutableIntState,
    private val requestVersion: MutableIntState,
    private val searchJob: MutableState<Job?>,
    private val results: MutableState<List<NoteInfo>>,
    private val context: Context,
    private val gridState: LazyGridState,
    private val error: MutableState<String?>,
    private val history: MutableState<List<String>>,
) {
    /**
     * Called by the lazy grid with the item scope for the cell this button occupies.
     */
    @Composable
    operator fun invoke(item: LazyGridItemScope) {
        // A new RunSearch is built on each recomposition, but it only holds references to the same
        // state objects, so whichever instance the button keeps acts on the current search state.
        AppTextButton(
            RunSearch(focusManager, keyboard, scope, keyword, submittedKeyword, loading, page, totalPages, requestVersion, searchJob, results, context, gridState, error, history),
            modifier = Modifier.fillMaxWidth(),
            content = { AppIcon(AppIcons.Search, "搜索图纸") },
        )
    }
}
