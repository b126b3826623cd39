/*
 * Orders colour samples from lowest to highest brightness by comparing their brightness fields in
 * ascending order.
 */
package com.zenbedor.perler.ui.perler

import kotlin.comparisons.compareValues

class RobustColorBrightnessComparator: Comparator<RobustRgb> {

    override fun compare(a: RobustRgb, b: RobustRgb): Int {
        return compareValues(a.brightness, b.brightness)
    }
}
