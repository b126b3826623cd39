/*
 * When a Play services task fails, resumes the suspended coroutine with the task's exception so
 * the awaiting caller sees it thrown.
 */
package com.zenbedor.perler.ui.perler

import com.google.android.gms.tasks.OnFailureListener
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resumeWithException

class AwaitFailureListener(private val continuation: CancellableContinuation<Any?>): OnFailureListener {
    override fun onFailure(exception: Exception) {
        // The check skips a continuation that has already completed or been cancelled.
        if (continuation.isActive) {
            continuation.resumeWithException(exception)
        }
    }
}
