package com.zenbedor.perler.ui.perler

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.zenbedor.perler.data.ApiClient
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Sends one recognition error report and puts the outcome into [reportMessage] for the screen to
 * show. A second tap while a report is on its way sends nothing, so one mistake is reported once.
 */
internal fun submitErrorReport(
    scope: CoroutineScope,
    submittingErrorReport: MutableState<Boolean>,
    imageSource: MutableState<String>,
    bitmap: MutableState<Bitmap?>,
    scanResult: MutableState<OCRScanResult?>,
    reportMessage: MutableState<String?>,
    reason: PerlerErrorReportReason,
    remarks: String? = null,
) {
    if (submittingErrorReport.value) return
    submittingErrorReport.value = true
    // The values are read now, so an adjustment opened right after the tap cannot change what is sent.
    val source = imageSource.value.ifBlank { null }
    val image = bitmap.value
    val result = scanResult.value
    scope.launch {
        try {
            ApiClient.submitPerlerErrorReport(reason, remarks, source, image, result)
            reportMessage.value = "已提交，感谢反馈"
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            reportMessage.value = e.message ?: "提交失败，请稍后重试"
        } finally {
            submittingErrorReport.value = false
        }
    }
}
