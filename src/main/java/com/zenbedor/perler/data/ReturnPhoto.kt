/*
 * Value record linking an id and content text to its NoteImage list.
 */
package com.zenbedor.perler.data

data class ReturnPhoto(
    val id: String,
    val content: String,
    val images: List<NoteImage>
)
