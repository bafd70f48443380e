package app.service.tasks

import com.devtodev.analytics.internal.services.ReportService

internal class ResumePendingReportTask(private val reportService: ReportService) : (() -> Unit) {
    override fun invoke() {
        reportService.run {
            h = false
            if (i) {
                // Resets i before a() runs, so a() starts with i already false.
                i = false
                a()
            }
        }
    }
}
