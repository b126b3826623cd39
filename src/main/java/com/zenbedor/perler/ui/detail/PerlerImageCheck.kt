package com.zenbedor.perler.ui.detail

/** checkPerlerImage's answer: whether this check counts toward the limit, and whether to ask. */
data class PerlerImageCheck(val counted: Boolean, val needsSelection: Boolean)
