/*
 * Bundles the search screen's shared state so a search can be started through a no-argument
 * callback. Every field is handed unchanged to the top-level search function, and RunSearch keeps
 * no state of its own, so repeated calls act on the same state holders.
 */
package com.zenbedor.perler.ui.search

import android.content.Context

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

import com.zenbedor.perler.data.NoteInfo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class RunSearch(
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
) : () -> Unit {
    override fun invoke() {
        // Arguments go in the order search declares them, with the final flag fixed to false;
        // swapping same-typed states such as keyword and submittedKeyword, or page and totalPages,
        // would still compile but exchange their roles.
        search(focusManager, keyboard, scope, keyword, submittedKeyword, loading, page, totalPages, requestVersion, searchJob, results, context, gridState, error, history, false)
    }
}
