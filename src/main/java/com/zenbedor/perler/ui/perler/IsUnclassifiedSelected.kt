package com.zenbedor.perler.ui.perler

import androidx.compose.runtime.MutableState

/** True while the 未分类 entry, not a bucket, is the group on show. */
internal fun isUnclassifiedSelected(selectedUnclassified: MutableState<Boolean>): Boolean = selectedUnclassified.value
