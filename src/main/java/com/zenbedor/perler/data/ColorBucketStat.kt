package com.zenbedor.perler.data

import androidx.compose.ui.graphics.Color

/**
 * 颜色桶统计
 */
data class ColorBucketStat(
    val color: Color,      // 像素颜色
    val count: Int         // 该颜色出现次数
)
