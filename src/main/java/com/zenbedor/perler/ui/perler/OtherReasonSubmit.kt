/*
 * Submit callback for the Other reason. It passes false to setShowOtherErrorReason, then sends a
 * report that carries the typed text as remarks. It reuses the same report state that
 * ErrorReasonSelected passes for the fixed reasons.
 */
package com.zenbedor.perler.ui.perler

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class OtherReasonSubmit(
    private val showOtherErrorReason: MutableState<Boolean>,
    private val otherErrorReason: MutableState<String>,
    private val scope: CoroutineScope,
    private val submittingErrorReport: MutableState<Boolean>,
    private val imageSource: MutableState<String>,
    private val bitmap: MutableState<Bitmap?>,
    private val scanResult: MutableState<OCRScanResult?>,
    private val reportMessage: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        setShowOtherErrorReason(showOtherErrorReason, false)
        // Remarks are trimmed, and blank text becomes null. So "  " is sent as no remarks, and "
        // bad grid " is sent as "bad grid".
        submitErrorReport(
            scope = scope,
            submittingErrorReport = submittingErrorReport,
            imageSource = imageSource,
            bitmap = bitmap,
            scanResult = scanResult,
            reportMessage = reportMessage,
            reason = PerlerErrorReportReason.Other,
            remarks = getOtherErrorReason(otherErrorReason).trim().ifBlank { null }
        )
    }
}
