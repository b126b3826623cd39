package com.zenbedor.perler.ui.perler

import kotlin.comparisons.compareValues

class RobustColorBrightnessComparator: Comparator<RobustRgb> {

    override fun compare(p0: RobustRgb, p1: RobustRgb): Int {
        // Ascending by brightness, so the darkest colour comes first.
        return compareValues(p0.brightness, p1.brightness)
    }
}
