/*
 * Tracks whether a page is open, so repeated resume or pause calls fire start or end only when the
 * state changes.
 */
package com.zenbedor.perler.analytics

class AnalyticsPageSession(
    private val start: () -> Unit,
    private val end: () -> Unit,
) {
    private var active = false

    fun resume() {
        if (active) return
        active = true
        start()
    }

    fun pause() {
        if (!active) return
        active = false
        end()
    }
}
