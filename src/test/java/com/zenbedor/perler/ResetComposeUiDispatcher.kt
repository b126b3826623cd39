package com.zenbedor.perler

import androidx.compose.ui.platform.AndroidUiDispatcher
import kotlin.coroutines.ContinuationInterceptor

/**
 * Call from a Compose UI test's init. Robolectric clears the main looper when a test ends; when the
 * app wrote snapshot state just before (under the compose rule, code after withContext(IO/Default)
 * keeps running on that thread), the message Compose's UI dispatcher posted for it is lost, the
 * dispatcher (one per JVM) stays marked "scheduled" and never posts again, snapshot changes stop
 * being applied and every later Compose test ends in AppNotIdleException. Running its dispatch
 * callback clears that mark; with nothing queued it does nothing.
 */
fun resetComposeUiDispatcher() {
    val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
    (AndroidUiDispatcher::class.java.getDeclaredField("dispatchCallback").apply { isAccessible = true }.get(dispatcher) as Runnable).run()
}
