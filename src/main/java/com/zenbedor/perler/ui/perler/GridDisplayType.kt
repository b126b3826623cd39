/*
 * Grid display choices, each pairing a label with its majorPeriod of 10 or 5.
 */
package com.zenbedor.perler.ui.perler

enum class GridDisplayType(val title: String, val majorPeriod: Int) {
    TenByTen("10x10", 10),
    FiveByFive("5x5", 5)
}
