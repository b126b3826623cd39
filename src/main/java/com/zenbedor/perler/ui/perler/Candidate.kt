package com.zenbedor.perler.ui.perler

/** longSpanAxisGridSize 使用的网格候选：序号、位置与强度。 */
data class Candidate(val index: Int, val pos: Double, val strength: Double)
