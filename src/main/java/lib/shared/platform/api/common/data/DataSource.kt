package lib.shared.platform.api.common.data

import app.entities.ReportEntity
import app.service.tasks.DeleteEventTask
import app.storage.EventValue
import com.devtodev.analytics.internal.services.ReportService

/** The stored reports a background job delivers: the reports table as [ReportService] holds it. */
class DataSource(private val reportService: ReportService) {

    /** Every stored report, oldest first. */
    fun reports(): List<ReportEntity> = reportService.reportsTable.select().map { row ->
        ReportEntity(
            (row.findValue("_id") as EventValue.LongValue).value,
            (row.findValue("packagesJson") as EventValue.StringValue).value,
            (row.findValue("uuid") as EventValue.StringValue).value
        )
    }

    /** Deletes a delivered report. */
    fun delete(report: ReportEntity) = DeleteEventTask(reportService, report)()
}
