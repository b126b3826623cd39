/*
 * Converts physical millimetre lengths to device pixels from the display's reported dpi, and holds
 * the default bead cell size.
 */
package com.zenbedor.perler.ui.perler

import android.content.Context

// ==================== 常量与比例计算 ====================

/**
 * 物理尺寸换算常量。
 * - 1 寸 = 25.4mm
 */
object PhysicalConstants {
    private const val millimetersPerInch: Double = 25.4

    /**
     * 默认“物理像素格子/颜色格”的真实边长（毫米）。
     */
    const val defaultCellSizeMM: Double = 2.75

    /**
     * 毫米转设备像素：优先使用 xdpi，无效时回退到 densityDpi。
     */
    fun mmToPx(context: Context, mm: Double): Float {
        val dm = context.resources.displayMetrics
        // A NaN, infinite or non-positive xdpi falls back to densityDpi; for example, 2.75 mm at
        // 420 dpi gives about 45.5 px.
        val dpi = dm.xdpi.takeIf { it.isFinite() && it > 0f } ?: dm.densityDpi.toFloat()
        return (mm / millimetersPerInch * dpi.toDouble()).toFloat()
    }
}
