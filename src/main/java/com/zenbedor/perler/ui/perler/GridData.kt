package com.zenbedor.perler.ui.perler

/**
 * 网格识别的数据结构
 */
data class GridData(
    val gridSize: Double,      // 格子宽度/高度
    val confirmedX: Double,     // 确认过的球心X坐标
    val confirmedY: Double      // 确认过的球心Y坐标
)
