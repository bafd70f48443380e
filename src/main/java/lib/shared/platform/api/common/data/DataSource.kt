package lib.shared.platform.api.common.data

import app.entities.ReportEntity
import app.storage.EventValue
import app.storage.FilterOperator
import app.storage.TableRepository
import com.devtodev.analytics.internal.storage.EventParam

/** The stored reports a background job delivers: the reports table as ReportService holds it. */
class DataSource(private val reports: TableRepository) {

    /** Every stored report, oldest first. */
    fun reports(): List<ReportEntity> = reports.select().map { row ->
        ReportEntity(
            (row.findValue("_id") as EventValue.LongValue).value,
            (row.findValue("packagesJson") as EventValue.StringValue).value,
            (row.findValue("uuid") as EventValue.StringValue).value
        )
    }

    /** Deletes a delivered report. */
    fun delete(report: ReportEntity) {
        reports.delete(listOf(report), listOf(EventParam("_id", EventValue.LongValue(report.id))), FilterOperator.JEST_ONE)
    }
}
