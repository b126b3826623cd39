package com.zenbedor.perler.ui.perler

/**
 * A cell's selection key is its grid position "x,y" (the scanner keys cells the same way): one
 * position holds one bead, and the key stays the same when a move rewrites the cell's label.
 */
internal fun cellKey(cell: OCRBeadCell): String = "${cell.x},${cell.y}"
