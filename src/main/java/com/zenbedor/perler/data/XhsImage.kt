/*
 * Holds two image strings, named small and hd, as one value.
 */
package com.zenbedor.perler.data

data class XhsImage(val small: String, val hd: String)
