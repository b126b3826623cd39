/*
 * Immutable note record compared by value; fields after url have defaults, so callers may pass
 * only id through url.
 */
package com.zenbedor.perler.data

data class NoteInfo(
    val id: String,
    val title: String,
    val w: Int,
    val h: Int,
    val count: Int,
    val url: String,
    val istop: Int = 0,
    val favoriteCount: Int? = null,
    val hotScore: Double? = null,
    val content: String? = null,
    val img: List<NoteImage> = emptyList(),
    val baseUrl: String = "",
    val imgSuffix: String = ""
)
