/*
 * Defines two sort orders for color buckets, each with a long and a short label.
 */
package com.zenbedor.perler.ui.perler

enum class ColorBucketSortMode(val title: String) {
    Count("按数量"),
    Label("按字母");

    val shortTitle: String
        get() = when (this) {
            Count -> "数量"
            Label -> "字母"
        }
    /**
     * Flips Count to Label and any other mode to Count.
     */
    val toggled: ColorBucketSortMode
        get() = if (this == Count) Label else Count
}
