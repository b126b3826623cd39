/*
 * Pairs one page's ReturnPhoto list with total pages and current page.
 */
package com.zenbedor.perler.data

data class ReturnPhotoPage(
    val pages: Int,
    val currentPage: Int,
    val list: List<ReturnPhoto>
)
