package com.zenbedor.perler.ui.perler

import kotlin.comparisons.compareValues

class RobustInkScoreComparator: Comparator<RobustInkPoint> {

    override fun compare(p0: RobustInkPoint, p1: RobustInkPoint): Int {
        // The arguments are swapped, so points sort by score from highest to lowest.
        return compareValues(p1.score, p0.score)
    }
}
