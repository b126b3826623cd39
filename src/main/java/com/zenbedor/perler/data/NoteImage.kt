/*
 * Image reference whose dimensions and grid size all default to 0.
 */
package com.zenbedor.perler.data

data class NoteImage(
    val url: String,
    val w: Int = 0,
    val h: Int = 0,
    val grid: Int = 0
)
