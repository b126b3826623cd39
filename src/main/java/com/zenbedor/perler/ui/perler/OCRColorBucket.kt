/*
 * Groups recognized cells under one label and color; each new bucket gets a random UUID.
 */
package com.zenbedor.perler.ui.perler

import java.util.UUID

data class OCRColorBucket(
    val id: String = UUID.randomUUID().toString(),
    val label: String,
    val representativeColor: Int,
    val cells: List<OCRBeadCell>,
    val anchorX: Int = 0,
    val anchorY: Int = 0,
)
