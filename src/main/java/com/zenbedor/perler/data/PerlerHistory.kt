/*
 * Immutable history record whose totalDurationSeconds defaults to zero when omitted.
 */
package com.zenbedor.perler.data

data class PerlerHistory(
    val id: String,
    val title: String,
    val source: String,
    val completed: Boolean,
    val updatedAt: Long,
    val totalDurationSeconds: Long = 0
)
