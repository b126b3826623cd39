/*
 * Runs a keyword search for notes and shows the results in a two-column grid that loads more pages
 * as the user scrolls, or shows saved search history when no search has been submitted. Each edit
 * of the text field clears all result state, while a submit starts a coroutine that fetches a page
 * through ApiClient.searchNotes and merges it into results. A version counter is shared by edits,
 * submits and the coroutine, so a response from a superseded request is dropped. SearchHistory
 * draws the saved keywords as chips and sends a picked one back as a new search.
 */
package com.zenbedor.perler.ui.search

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Divider
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenbedor.perler.data.ApiClient
import com.zenbedor.perler.data.LocalStore
import com.zenbedor.perler.data.NoteInfo
import com.zenbedor.perler.navigation.Navigator
import com.zenbedor.perler.navigation.Screen
import com.zenbedor.perler.ui.common.AppIcon
import com.zenbedor.perler.ui.common.AppIcons
import com.zenbedor.perler.ui.common.AppTextButton
import com.zenbedor.perler.ui.common.EmptyState
import com.zenbedor.perler.ui.common.ErrorState
import com.zenbedor.perler.ui.home.NoteCard
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun SearchScreen(navigator: Navigator) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val focusRequester = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // Only the typed text uses rememberSaveable; the other state is lost when the screen is
    // recreated, so submittedKeyword becomes null again and the history view returns.
    var keyword by rememberSaveable { mutableStateOf("") }
    // Null means nothing has been submitted since the last edit, which selects the history view.
    // Paging reads this value instead of the live field text.
    var submittedKeyword by remember { mutableStateOf<String?>(null) }
    var results by remember { mutableStateOf<List<NoteInfo>>(emptyList()) }
    // page and totalPages both start at 1, so the page >= totalPages guard in search blocks paging
    // until a response arrives.
    var page by remember { mutableIntStateOf(1) }
    var totalPages by remember { mutableIntStateOf(1) }
    var isLoading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var history by remember { mutableStateOf(LocalStore.searchHistory(context)) }
    var searchJob by remember { mutableStateOf<Job?>(null) }
    // Bumped by every edit and every refresh; each request captures the value current at launch.
    var requestVersion by remember { mutableIntStateOf(0) }
    val gridState = rememberLazyGridState()

    // Any change to the text cancels the running request and wipes results, so the body falls back
    // to the history view until the user submits again.
    fun updateKeyword(value: String) {
        keyword = value
        requestVersion += 1
        searchJob?.cancel()
        submittedKeyword = null
        results = emptyList()
        page = 1
        totalPages = 1
        // Reset here because the cancelled job's finally block sees a newer version and leaves
        // isLoading alone.
        isLoading = false
        error = null
    }

    // With refresh, it searches page 1 for the trimmed value or field text. Without it, it fetches
    // the page after the current one for submittedKeyword: at page 2 of 5 it asks for page 3.
    fun search(refresh: Boolean = true, value: String? = null) {
        val resolvedKeyword = if (refresh) (value ?: keyword).trim() else submittedKeyword ?: ""
        // A blank keyword, such as "   ", returns without touching the current screen.
        if (resolvedKeyword.isBlank()) return
        // Only paging is guarded against a request in flight or the last page. A refresh goes
        // ahead and cancels the running job instead.
        if (!refresh && (isLoading || page >= totalPages)) return
        if (refresh) {
            requestVersion += 1
            searchJob?.cancel()
            // Writing the trimmed keyword back to the field makes it show exactly what was
            // searched, including a keyword picked from history.
            keyword = resolvedKeyword
            submittedKeyword = resolvedKeyword
            results = emptyList()
            page = 1
            totalPages = 1
            focusManager.clearFocus()
            keyboardController?.hide()
        }
        // Responses of a superseded request are ignored.
        val version = requestVersion
        // The job runs in the composition's scope, so it is cancelled when the screen leaves
        // composition.
        searchJob = scope.launch {
            isLoading = true
            error = null
            try {
                val pageResult = ApiClient.searchNotes(resolvedKeyword, if (refresh) 1 else page + 1)
                if (version == requestVersion) {
                    // The page number comes from the server's currentPage, not from the number
                    // that was asked for.
                    page = pageResult.currentPage
                    totalPages = pageResult.pages
                    // Appended pages are deduplicated by id, keeping the first copy. The grid keys
                    // items by id, and lazy layouts reject duplicate keys.
                    results = if (refresh) pageResult.list else (results + pageResult.list).distinctBy { it.id }
                    // A keyword enters history only after a successful response to the current
                    // request, so failed or superseded searches are not stored.
                    LocalStore.addSearchHistory(context, resolvedKeyword)
                    history = LocalStore.searchHistory(context)
                    // Only a refresh jumps to the top. Appending a page keeps the scroll position.
                    // The scroll remeasures the grid, so it runs on the main thread whatever
                    // thread the request resumed on.
                    if (refresh) withContext(Dispatchers.Main) { gridState.scrollToItem(0) }
                }
            } catch (e: CancellationException) {
                // Rethrown so that a cancel from updateKeyword or a refresh ends the coroutine,
                // instead of being caught below and shown as an error message.
                throw e
            } catch (e: Exception) {
                if (version == requestVersion) {
                    error = e.message ?: "搜索失败"
                }
            } finally {
                // A superseded request must not clear isLoading, or it would hide the spinner of
                // the newer request.
                if (version == requestVersion) isLoading = false
            }
        }
    }

    // Focuses the field on first composition so the user can type at once.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }

    // Reading layoutInfo during composition makes scrolling recompose the screen, which restarts
    // the effect below with the new index.
    val lastVisibleIndex = gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index
    LaunchedEffect(lastVisibleIndex, results.size, isLoading) {
        val lastIndex = gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: return@LaunchedEffect
        // Prefetches once the last visible item is within three of the end. With 20 results and
        // last index 17, 17 >= 17 loads the next page. A pending error stops auto-paging until the
        // user retries.
        if (!isLoading && error == null && lastIndex >= results.size - 3 && page < totalPages) {
            search(refresh = false)
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(Color.White)
            .navigationBarsPadding()
            .imePadding(),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(start = 14.dp, end = 8.dp, top = 10.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Row(
                Modifier
                    .weight(1f)
                    .height(44.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color(0xFFF2F2F6)),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Tapping the icon submits the field text, the same as the keyboard's search
                // action.
                IconButton(onClick = { search() }, modifier = Modifier.size(40.dp)) {
                    AppIcon(AppIcons.Search, "搜索图纸")
                }
                BasicTextField(
                    value = keyword,
                    onValueChange = ::updateKeyword,
                    textStyle = TextStyle(color = Color(0xFF222222), fontSize = 16.sp),
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { search() }),
                    modifier = Modifier
                        .weight(1f)
                        .focusRequester(focusRequester)
                        .padding(end = 8.dp),
                    cursorBrush = SolidColor(Color(0xFF3488F6)),
                    decorationBox = { innerTextField ->
                        Box {
                            // The placeholder shows only while the field is empty and sits under
                            // the text layer in the Box.
                            if (keyword.isEmpty()) {
                                Text("搜索图纸", color = Color(0xFFB5B5BC), fontSize = 16.sp)
                            }
                            innerTextField()
                        }
                    },
                )
                // The clear button appears only when there is text to clear.
                if (keyword.isNotEmpty()) {
                    // After a submit the keyboard was hidden, so clearing refocuses the field and
                    // shows the keyboard again for a new keyword.
                    IconButton(
                        onClick = {
                            updateKeyword("")
                            focusRequester.requestFocus()
                            keyboardController?.show()
                        },
                        modifier = Modifier.size(40.dp),
                    ) {
                        AppIcon(AppIcons.Clear, "清空", 22.dp)
                    }
                }
            }
            // The keyboard is hidden before going back so it does not stay open over the previous
            // screen.
            AppTextButton(
                onClick = {
                    keyboardController?.hide()
                    navigator.back()
                },
                contentPadding = PaddingValues(horizontal = 10.dp),
            ) {
                Text("取消")
            }
        }
        Divider(thickness = 0.5.dp, color = Color(0xFFE3E3E6))
        // Order matters: history before any submit, a full-screen error only when nothing is
        // loaded, and the empty state only when not loading. Otherwise the grid shows, which also
        // covers the first load with no results and only the spinner row.
        when {
            submittedKeyword == null -> SearchHistory(
                history = history,
                onPick = { search(value = it) },
                onClear = {
                    LocalStore.clearSearchHistory(context)
                    history = emptyList()
                },
            )
            error != null && results.isEmpty() -> Box(Modifier.weight(1f)) {
                // Retry makes a full refresh using the field text, which search set to the
                // submitted keyword.
                ErrorState(error ?: "搜索失败", onRetry = { search() })
            }
            !isLoading && results.isEmpty() -> Box(Modifier.weight(1f)) {
                EmptyState("没有找到相关图纸")
            }
            else -> {
                LazyVerticalGrid(
                    columns = GridCells.Fixed(2),
                    state = gridState,
                    modifier = Modifier
                        .weight(1f)
                        .background(Color(0xFFF5F5F5)),
                    contentPadding = PaddingValues(10.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Keys match the id used in distinctBy, so each note appears once.
                    items(results, key = { it.id }) { note ->
                        NoteCard(
                            note = note,
                            onClick = { navigator.push(Screen.Detail(note)) },
                        )
                    }
                    // Spans both columns so the spinner sits centered below the last row.
                    if (isLoading) {
                        item(span = { GridItemSpan(maxLineSpan) }) {
                            Box(Modifier.fillMaxWidth().padding(vertical = 16.dp), contentAlignment = Alignment.Center) {
                                AppIcon(AppIcons.Loader, "加载中", 24.dp, Color(0xFF737B7E))
                            }
                        }
                    }
                    // A failed next page keeps the loaded results and shows the error as a footer,
                    // whose retry fetches only the missing page.
                    if (error != null && results.isNotEmpty()) {
                        item(span = { GridItemSpan(maxLineSpan) }) {
                            ErrorState(error ?: "搜索失败", onRetry = { search(refresh = false) })
                        }
                    }
                }
            }
        }
    }
}

/**
 * Stateless: it shows the given keywords in list order as chips that wrap onto new lines, reports
 * a tapped keyword through onPick and a clear request through onClear. FlowRow needs the
 * experimental layout opt-in.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SearchHistory(history: List<String>, onPick: (String) -> Unit, onClear: () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp, vertical = 20.dp),
    ) {
        Row(Modifier.fillMaxWidth().padding(bottom = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("历史记录", color = Color(0xFF111111), fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // Disabled when there is no history, so onClear is never called on an empty list.
            IconButton(onClick = onClear, enabled = history.isNotEmpty()) {
                AppIcon(AppIcons.Delete, "清空历史", 26.dp)
            }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            history.forEach { word ->
                Surface(
                    onClick = { onPick(word) },
                    shape = CircleShape,
                    color = Color.White,
                    border = BorderStroke(1.dp, Color(0xFFE9E9EC)),
                    modifier = Modifier.widthIn(max = 260.dp),
                ) {
                    Text(word, color = Color(0xFF222222), fontSize = 15.sp, overflow = TextOverflow.Ellipsis, maxLines = 1, modifier = Modifier.padding(horizontal = 16.dp, vertical = 9.dp))
                }
            }
        }
    }
}
