package com.zenbedor.perler.ui.perler

import androidx.compose.runtime.MutableState

// The report actions hold the screen's state holders and go through these setters, so every
// change to the report dialogs' state is made in one named place.

internal fun setShowErrorReasons(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun setOtherErrorReason(state: MutableState<String>, value: String) { state.value = value }

internal fun getOtherErrorReason(state: MutableState<String>): String = state.value

internal fun setShowOtherErrorReason(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun setShowGridAdjustment(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun setShowGeometryAdjustment(state: MutableState<Boolean>, value: Boolean) { state.value = value }
