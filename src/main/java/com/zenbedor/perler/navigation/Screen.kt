/*
 * Lists every page as a sealed subtype; data classes carry their arguments, such as the note for
 * Detail or Gallery's image list and starting index.
 */
package com.zenbedor.perler.navigation

import com.zenbedor.perler.data.NoteInfo

/** 应用页面集合，由 Navigator 以栈维护 */
sealed class Screen {
    data object Main : Screen()
    data class Perler(val source: String?, val title: String = "自由拼豆") : Screen()
    data object Search : Screen()
    data object History : Screen()
    data object Favorites : Screen()
    data class Detail(val note: NoteInfo) : Screen()
    data object Feedback : Screen()
    data class Protocol(val title: String, val url: String) : Screen()
    data class Gallery(val urls: List<String>, val index: Int) : Screen()
}
