/*
 * Marks each released pointer change as consumed, event after event, until the calling pointer
 * coroutine is cancelled.
 */
package com.zenbedor.perler.ui.perler

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

suspend fun AwaitPointerEventScope.consumeReleasedChanges() {
    while (true) {
        awaitPointerEvent().changes.filter { !it.pressed }.forEach { it.consume() }
    }
}
