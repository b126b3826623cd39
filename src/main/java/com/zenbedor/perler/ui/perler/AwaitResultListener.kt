/*
 * Function-typed callback that resumes the waiting coroutine with the value it is invoked with,
 * while the coroutine is still active.
 */
package com.zenbedor.perler.ui.perler

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

class AwaitResultListener(private val continuation: CancellableContinuation<Any?>): (Any?) -> Unit {
    override fun invoke(result: Any?) {
        if (continuation.isActive) {
            continuation.resume(result)
        }
    }
}
