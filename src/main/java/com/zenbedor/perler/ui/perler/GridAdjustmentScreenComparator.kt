/*
 * Wraps a two-argument Number function as a Comparator; toInt truncates, so a result of 0.7
 * compares as equal.
 */
package com.zenbedor.perler.ui.perler

internal class GridAdjustmentScreenComparator(private val function: Function2<Any?, Any?, Number>) : Comparator<Any?> { override fun compare(first: Any?, second: Any?): Int = function.invoke(first, second).toInt(); }
