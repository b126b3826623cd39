/*
 * Turns a Play services task cancellation into coroutine cancellation, but only if the awaiting
 * continuation is still active.
 */
package com.zenbedor.perler.ui.perler

import com.google.android.gms.tasks.OnCanceledListener
import kotlinx.coroutines.CancellableContinuation

class AwaitCancelListener(private val continuation: CancellableContinuation<Any?>): OnCanceledListener {
    override fun onCanceled() {
        if (continuation.isActive) {
            continuation.cancel()
        }
    }
}
