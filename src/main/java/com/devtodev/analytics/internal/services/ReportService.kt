/*
 * Turns the active user's buffered events into stored report packages and sends them to the
 * backend. sendBufferedEvents first adds pending people-card changes to the buffer. It then drains
 * the buffer into one JSON package tagged with a random uuid and the user's ids, stores it and
 * calls sendStoredReports. Sends run on the network queue and results come back as tasks on the
 * incoming queue. isSending and isSendRequested keep two sends from overlapping.
 */
package com.devtodev.analytics.internal.services

import app.service.tasks.DeleteEventTask
import app.service.tasks.ResetReportFlagsTask
import app.service.tasks.ResumePendingReportTask
import app.storage.DatabaseHelper
import app.storage.EventValue
import app.storage.LongColumnType
import app.storage.SelectParameter
import app.storage.StringColumnType
import app.storage.TableRepository
import backend.BackendApi
import backend.BackendMessage
import backend.BackendOutcome
import com.devtodev.analytics.internal.queue.QueueManager
import com.devtodev.analytics.internal.storage.EventParam
import experiments.ExperimentMarker
import lib.shared.platform.api.common.data.DataSource
import mitador.SdkVersion
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/** Packs the buffered events into report packages, keeps them in reports and sends them. */
class ReportService internal constructor(
    db: DatabaseHelper,
    private val backend: BackendApi,
    private val eventsService: EventsService,
    private val projectService: ProjectService,
    private val userService: UserService,
    private val peopleService: PeopleCardService
) {
    /** The stored reports. */
    val reportsTable: TableRepository = TableRepository(db, "reports", listOf(
        SelectParameter("_id", LongColumnType),
        SelectParameter("packagesJson", StringColumnType),
        SelectParameter("uuid", StringColumnType),
    ))

    /** A send is under way. */
    var isSending: Boolean = false

    /** A send was asked for while one was under way. */
    var isSendRequested: Boolean = false

    /** False while the A/B module holds reports back: events stay buffered and nothing is sent. */
    var reportSendingEnabled: Boolean = true

    /** The experiment the user takes part in, marked on each package. */
    var experimentMarker: ExperimentMarker? = null

    /** Packs the buffered events into one stored report, then sends every stored report. */
    fun sendBufferedEvents() {
        if (!reportSendingEnabled) return
        // People changes are added first so they travel in the same package as the events drained
        // next.
        peopleService.takeChanges()?.let { eventsService.addEvent(it) }
        val events = eventsService.take()
        if (events.isNotEmpty()) {
            val ids = userService.identifiers()
            // The same uuid goes into the package, into the stored row, and with the send.
            val uuid = UUID.randomUUID().toString()
            val pack = JSONObject()
                .put("uuid", uuid)
                .put("sdkVersion", SdkVersion.version)
                .put("appKey", projectService.appKey)
                .put("deviceId", ids.deviceId)
                .putOpt("devtodevId", ids.devtodevId)
                .putOpt("userId", ids.userId)
                .putOpt("experiment", experimentMarker?.let { JSONObject().put("id", it.id).put("group", it.group) })
                .put("events", JSONArray(events.map { JSONObject(it) }))
            reportsTable.insert(listOf(
                idParam("userId", userService.userRowId),
                EventParam("packagesJson", EventValue.StringValue(pack.toString())),
                EventParam("uuid", EventValue.StringValue(uuid)),
            ))
        }
        sendStoredReports()
    }

    /**
     * Sends the stored reports in order on the network thread; each one the server took is
     * deleted. A failed send keeps it (and the rest) for a later send.
     */
    fun sendStoredReports() {
        if (!reportSendingEnabled) return
        // Only one send runs at a time; a request made during a send is remembered in
        // isSendRequested.
        if (isSending) {
            isSendRequested = true
            return
        }
        // Reports are read before isSending is set, so an empty table leaves the flag untouched.
        val reports = DataSource(this).reports()
        if (reports.isEmpty()) return
        isSending = true
        // Identifiers are read on the calling thread before the network block runs.
        val identifiers = userService.identifiers()
        QueueManager.runNetwork {
            for (report in reports) {
                val outcome = backend.sendReport("sendReport", BackendMessage(report.packagesJson, identifiers), report.uuid)
                // Only EmptyOutcome counts as taken. Any other outcome queues ResetReportFlagsTask
                // and skips ResumePendingReportTask.
                if (outcome != BackendOutcome.EmptyOutcome) {
                    QueueManager.runIncoming(ResetReportFlagsTask(this))
                    return@runNetwork
                }
                // Deletion is queued on the incoming queue rather than done on the network thread.
                QueueManager.runIncoming(DeleteEventTask(this, report))
            }
            QueueManager.runIncoming(ResumePendingReportTask(this))
        }
    }
}
