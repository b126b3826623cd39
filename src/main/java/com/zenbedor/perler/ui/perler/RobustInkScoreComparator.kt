/*
 * Orders ink points by score, highest first, because b's score is compared against a's.
 */
package com.zenbedor.perler.ui.perler

import kotlin.comparisons.compareValues

class RobustInkScoreComparator: Comparator<RobustInkPoint> {

    override fun compare(a: RobustInkPoint, b: RobustInkPoint): Int {
        return compareValues(b.score, a.score)
    }
}
