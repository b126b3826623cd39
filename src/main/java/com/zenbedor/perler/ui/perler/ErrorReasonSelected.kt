/*
 * Click handler for one error-report reason, built with every piece of screen state it touches.
 * Invoking it first passes false to setShowErrorReasons. The Other reason then clears and opens a
 * free-text input instead of reporting. Every other reason submits a report straight away and may
 * then open an adjustment panel.
 */
package com.zenbedor.perler.ui.perler

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ErrorReasonSelected(
    private val reason: PerlerErrorReportReason,
    private val showErrorReasons: MutableState<Boolean>,
    private val otherErrorReason: MutableState<String>,
    private val showOtherErrorReason: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val submittingErrorReport: MutableState<Boolean>,
    private val imageSource: MutableState<String>,
    private val bitmap: MutableState<Bitmap?>,
    private val scanResult: MutableState<OCRScanResult?>,
    private val reportMessage: MutableState<String?>,
    private val showGridAdjustment: MutableState<Boolean>,
    private val showGeometryAdjustment: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setShowErrorReasons(showErrorReasons, false)
        // Other needs typed remarks, so submission is left to OtherReasonSubmit. Clearing the text
        // first keeps an earlier entry from showing up again.
        if (reason == PerlerErrorReportReason.Other) {
            setOtherErrorReason(otherErrorReason, "")
            setShowOtherErrorReason(showOtherErrorReason, true)
        } else {
            submitErrorReport(
                scope = scope,
                submittingErrorReport = submittingErrorReport,
                imageSource = imageSource,
                bitmap = bitmap,
                scanResult = scanResult,
                reportMessage = reportMessage,
                reason = reason
            )
            // This runs after submitErrorReport has been called. Any reason not listed here only
            // submits a report and opens no panel.
            when (reason) {
                PerlerErrorReportReason.ColorNumber -> setShowGridAdjustment(showGridAdjustment, true)
                PerlerErrorReportReason.GridAlignment,
                PerlerErrorReportReason.PatternArea -> setShowGeometryAdjustment(showGeometryAdjustment, true)
                else -> Unit
            }
        }
    }
}
