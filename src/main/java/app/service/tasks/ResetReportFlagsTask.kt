package app.service.tasks

import com.devtodev.analytics.internal.services.ReportService

internal class ResetReportFlagsTask(private val reportService: ReportService) : (() -> Unit) {
    override fun invoke() {
        // Clears both flags unconditionally; unlike ResumePendingReportTask, this never sends.
        reportService.isSendRequested = false
        reportService.isSending = false
    }
}
