/*
 * Prefixes cellKey with the group key and '#' to form per-group keys.
 */
package com.zenbedor.perler.ui.perler

internal class GroupedCellKey(
    private val currentGroupKey: String,
) : (OCRBeadCell) -> String {
    override fun invoke(cell: OCRBeadCell): String = "$currentGroupKey#${cellKey(cell)}"
}
