/*
 * Pairs one page's NoteInfo list with total pages and current page.
 */
package com.zenbedor.perler.data

data class NotePage(
    val pages: Int,
    val currentPage: Int,
    val list: List<NoteInfo>
)
