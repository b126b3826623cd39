/*
 * Mutable count and red, green and blue channel fields, all starting at zero.
 */
package com.zenbedor.perler.ui.perler

data class Cluster(
    var count: Int = 0,
    var red: Double = 0.0,
    var green: Double = 0.0,
    var blue: Double = 0.0,
)
