package app.service.tasks

import com.devtodev.analytics.internal.services.ReportService

internal class ResumePendingReportTask(private val reportService: ReportService) : (() -> Unit) {
    override fun invoke() {
        reportService.run {
            isSending = false
            if (isSendRequested) {
                // Resets the flag before sendStoredReports runs, so that call starts with it already false.
                isSendRequested = false
                sendStoredReports()
            }
        }
    }
}
