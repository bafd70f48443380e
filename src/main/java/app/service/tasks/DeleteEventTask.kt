/*
 * Task that, when run, deletes one stored report entry from the reports table, matching it by its
 * id.
 */
package app.service.tasks

import app.entities.ReportEntity
import app.storage.FilterOperator
import app.storage.EventValue
import com.devtodev.analytics.internal.services.ReportService
import com.devtodev.analytics.internal.storage.EventParam

/**
 * Implements a no-argument function type, so it can be run wherever a () -> Unit is expected.
 */
internal class DeleteEventTask(private val reportService: ReportService, private val entry: ReportEntity) : (() -> Unit) {
    override fun invoke() {
        // Removes the stored entry matched by its "_id" column
        reportService.reportsTable.delete(
            listOf(entry),
            listOf(EventParam("_id", EventValue.LongValue(entry.id))),
            FilterOperator.JEST_ONE
        )
    }
}
