package com.zenbedor.perler.ui.perler

/**
 * Buckets with the healed cells added, inked cells no bucket's colour fits, and every text reading
 * of the healed area keyed "x,y" (it becomes an unclassified cell if no bucket ends up holding it).
 */
internal data class OcrHealResult(
    val buckets: List<OCRColorBucket>,
    val unclassified: List<OCRBeadCell>,
    val reliableTextCandidates: Map<String, OCRBeadCell>,
)
