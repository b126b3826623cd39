/*
 * Waits 1800 ms, then runs onBack; if the caller's coroutine is cancelled during the wait, onBack
 * never runs.
 */
package com.zenbedor.perler.ui.perler

import kotlinx.coroutines.delay

internal suspend fun backAfterDelay(onBack: () -> Unit) {
    delay(1800)
    onBack()
}
