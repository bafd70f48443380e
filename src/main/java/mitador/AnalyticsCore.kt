/*
 * Turns the public tracking calls into records, buffers them through the events service and
 * triggers sending. Each track call stamps a record with the time, user level and session id.
 * track then applies the tracking switch, shows the record to the event provider and skips
 * buffering if that very record was just frozen. Sending happens when the buffer reaches
 * countForRequest, when the request timer fires, when the app goes to the background or when
 * tracking is switched off, but only while sendingEnabled is on. Currency accruals bypass the
 * buffer: they are summed in the user tables and leave as one event per currency timer tick.
 */
package mitador

import abtest.ResumeOffersAction
import abtest.StartOffersRefreshAction
import app.events.EventRecord
import app.jobs.ReportJobService
import app.report.Record
import app.report.TrackedRecord
import com.devtodev.analytics.external.analytics.DTDAccrualType
import com.devtodev.analytics.external.analytics.DTDFinishProgressionEventParameters
import com.devtodev.analytics.external.analytics.DTDReferralProperty
import com.devtodev.analytics.external.analytics.DTDStartProgressionEventParameters
import com.devtodev.analytics.internal.core.Core
import com.devtodev.analytics.internal.core.ServicesFactory
import com.devtodev.analytics.internal.logger.Logger
import com.devtodev.analytics.internal.managers.IEventController
import com.devtodev.analytics.internal.queue.QueueManager
import com.devtodev.analytics.internal.validator.PaymentData
import com.devtodev.analytics.internal.validator.SocialNetworkPostData
import com.devtodev.analytics.internal.validator.ValidateAdImpressionData
import experiments.ExperimentMarker
import org.json.JSONObject
import params.ParamsMap
import payments.PaymentType
import java.security.MessageDigest
import java.util.concurrent.Future

/** The analytics core: builds each tracked event, buffers it and sends the reports. */
internal class AnalyticsCore(val servicesFactory: ServicesFactory) : EventSink, IEventController {
    val projectService = servicesFactory.projectService
    val activityService = servicesFactory.activityService
    val reportService = servicesFactory.reportService
    val requestTimer = RequestTimer()
    private val users = servicesFactory.userService
    private val events = servicesFactory.eventsService

    /** Sends on the request timer and at the configured events count; on while the app is in the foreground. */
    private var sendingEnabled = false

    /** The currency-accrual timer's next tick. */
    var currencyTimer: Future<*>? = null

    /** Progressions started and not finished yet: name to start time. */
    private val progressions = linkedMapOf<String, Long>()

    /** Sees every tracked event before it is buffered (the A/B search). */
    private var eventProvider: ((Record) -> Unit)? = null

    /** An event held back until [clearFreezedEvent]. */
    private var frozenEvent: Record? = null

    /** Sends the buffered events every timeForRequest seconds of the configuration. */
    inner class RequestTimer {
        /**
         * Holds the scheduled send, so a reset or cancel can stop the previous one.
         */
        private var pending: Future<*>? = null

        fun resetRequestTimer() {
            // Cancelling first keeps at most one pending send from this timer.
            cancel()
            // timeForRequest is in seconds; e.g. 120 becomes 120000 ms.
            pending = QueueManager.schedule(projectService.configuration.timeForRequest * 1000) {
                // When the timer fires it sends first, then runs RequestTimerResetAction with this
                // core.
                sendBufferedEvents()
                RequestTimerResetAction(this@AnalyticsCore)()
            }
        }

        fun cancel() {
            // Passing false lets a send that is already running finish.
            pending?.cancel(false)
        }
    }

    fun setSendingEnabled(enabled: Boolean) {
        sendingEnabled = enabled
    }

    /** Stops the timers, when a new initialize replaces this core. */
    fun cancelTimers() {
        requestTimer.cancel()
        currencyTimer?.cancel(false)
    }

    /** The accruals collected since the last tick go out as one event. */
    fun onCurrencyAccrualTimerTick() {
        // takeCurrencyAccruals also deletes the rows, so each accrual leaves in exactly one ca
        // event; when none were collected, no event is tracked.
        val accruals = users.takeCurrencyAccruals()
        if (accruals.isNotEmpty()) track(record("ca", accruals))
    }

    /**
     * Level and session id are read at call time, so each event carries the values current when it
     * was tracked.
     */
    private fun record(code: String, fields: Map<String, Any?>) =
        TrackedRecord(code, System.currentTimeMillis(), users.getUserLevel(), activityService.sessionId, fields)

    /** Buffers [record] unless tracking is off; the event provider sees it, and a frozen one waits. */
    private fun track(record: Record) {
        // With tracking off, nothing reaches the provider or the buffer.
        if (!projectService.trackingAvailable) return
        eventProvider?.invoke(record)
        // Identity comparison: the record waits only if the provider froze this exact record
        // during the call above.
        if (frozenEvent === record) return
        events.addEvent(record)
        onEventAdded()
    }

    override val eventParamsCount: Int get() = projectService.configuration.eventParamsCount

    /**
     * The session id falls back to 0, and the names of open progressions go along in the order
     * they were started.
     */
    override fun trackCustomEvent(eventName: String, params: Map<String, Any>) =
        track(EventRecord(users.getUserLevel(), activityService.sessionId ?: 0, eventName, params, progressions.keys.toList()))

    override fun trackResourceChange(accrual: Int, resources: ParamsMap) =
        track(record("rc", mapOf("accrual" to accrual, "resources" to resources.params)))

    override fun trackCurrencyAccrual(currencyName: String, currencyAmount: Long, accrualType: String, type: DTDAccrualType) {
        // Written to the database instead of the buffer; the accrualType argument is stored as the
        // source.
        if (projectService.trackingAvailable) users.addCurrencyAccrual(type, currencyName, accrualType, currencyAmount)
    }

    override fun trackCurrentBalance(currencyBalance: ParamsMap) =
        track(record("cb", mapOf("balance" to currencyBalance.params)))

    override fun trackStartProgression(event: String, params: DTDStartProgressionEventParameters) {
        // Starting the same name again overwrites its start time, and the start is kept even while
        // tracking is off.
        progressions[event] = System.currentTimeMillis()
        track(record("ps", mapOf("name" to event, "difficulty" to params.difficulty, "source" to params.source)))
    }

    /** Without a duration given, the time since the progression started, in seconds. */
    override fun trackFinishProgression(event: String, params: DTDFinishProgressionEventParameters) {
        // The entry is removed even when a duration is given, so the name leaves the open
        // progressions either way.
        val started = progressions.remove(event)
        // Integer seconds: e.g. a start 125400 ms ago gives 125. With neither a start nor a
        // duration, the duration is null.
        val duration = params.duration ?: started?.let { (System.currentTimeMillis() - it) / 1000 }
        track(record("pe", mapOf(
            "name" to event, "successful" to params.successful, "duration" to duration,
            "spent" to params.spent, "earned" to params.earned,
        )))
    }

    override fun trackSocialNetworkPost(data: SocialNetworkPostData) =
        track(record("sn", mapOf("socialNetwork" to data.socialNetwork, "reason" to data.reason)))

    /**
     * Property names are lowercased to form the keys.
     */
    override fun trackReferrer(properties: Map<DTDReferralProperty, String>) =
        track(record("rf", properties.mapKeys { it.key.name.lowercase() }))

    /** Each step once. */
    override fun trackTutorial(step: Int) {
        // Checked before marking, so a step sent while tracking is off stays unmarked and can be
        // tracked later.
        if (!projectService.trackingAvailable) return
        if (!users.markTutorialStep(step)) return Logger.warning("The tutorial step [$step] was tracked before")
        track(record("tr", mapOf("step" to step)))
    }

    /** Each order id once. */
    override fun trackPayment(data: PaymentData, type: PaymentType) {
        if (!projectService.trackingAvailable) return
        // A false answer from markPayment ends the call with a warning, and nothing is tracked.
        if (!projectService.markPayment(data.purchaseId)) return Logger.warning("The payment [${data.purchaseId}] was tracked before")
        // Any type other than RealCurrencyPayment is sent as sbs.
        val code = if (type == PaymentType.RealCurrencyPayment) "rp" else "sbs"
        track(record(code, mapOf(
            "orderId" to data.purchaseId, "price" to data.price,
            "currencyCode" to data.currency, "transactionData" to data.transactionData,
        )))
    }

    override fun trackAdImpression(data: ValidateAdImpressionData) = track(record("adrv", mapOf(
        "source" to data.source, "revenue" to data.revenue, "currency" to data.currency, "network" to data.network,
    )))

    override fun trackVirtualCurrencyPayment(purchaseId: String, purchaseType: String, currencyAmount: Long, spentCurrencies: ParamsMap) =
        track(record("vp", mapOf(
            "purchaseId" to purchaseId, "purchaseType" to purchaseType,
            "purchaseAmount" to currencyAmount, "resources" to spentCurrencies.params,
        )))

    override fun trackEventByName(name: String) = track(record("ue", mapOf("name" to name)))

    override fun setUserId(userId: String) {
        users.setUserId(userId)
        // The raw id goes out, so an empty id appears as "" in the event even though the row
        // stores null.
        track(record("ui", mapOf("userId" to userId)))
        // Offers resume only when the A/B module exists.
        Core.abTestModule?.let { ResumeOffersAction(it)() }
    }

    override fun getCurrentLevel(callback: (Int) -> Unit) = callback(users.getUserLevel())

    /** A new level goes out as a level-up event. */
    override fun setCurrentLevel(level: Int) {
        // An unchanged level sends nothing and does not refresh offers.
        if (level == users.getUserLevel()) return
        users.setUserLevel(level)
        track(record("lu", emptyMap()))
        Core.abTestModule?.let { StartOffersRefreshAction(it)() }
    }

    override fun checkTrackingAvailable(callback: (Boolean) -> Unit) = callback(projectService.trackingAvailable)

    override fun getDeviceId(callback: (String) -> Unit) = callback(projectService.deviceId)

    /**
     * A missing devtodev id is answered as "".
     */
    override fun getSdkUserId(callback: (String) -> Unit) = callback(projectService.devtodevId?.toString() ?: "")

    override fun getUserId(callback: (String) -> Unit) = callback(users.userId ?: "")

    override fun replaceUserId(oldId: String, newId: String) {
        users.replaceUserId(oldId, newId)
        track(record("ui", mapOf("userId" to newId, "previousUserId" to oldId)))
        Core.abTestModule?.let { ResumeOffersAction(it)() }
    }

    /** The SHA-256 hex of the user id, or of the device id while no user id is set. */
    override fun getObfuscatedAccountId(callback: (String) -> Unit) {
        // The id is hashed as UTF-8 bytes, Kotlin's default for toByteArray.
        val digest = MessageDigest.getInstance("SHA-256").digest((users.userId ?: projectService.deviceId).toByteArray())
        // Two lowercase hex digits per byte make a 64-character string.
        callback(digest.joinToString("") { "%02x".format(it) })
    }

    /**
     * Each JSON object becomes its own js event, each passing through track separately.
     */
    override fun sendJsonEvents(events: List<JSONObject>) = events.forEach { track(record("js", mapOf("json" to it))) }

    override fun queryIsActive(callback: (Boolean) -> Unit) = callback(activityService.isActive())

    override fun startActivity() {
        // The app goes to the foreground first, then sending is enabled before the timers start,
        // so their first sends can go out.
        activityService.foreground()
        EnableSendAction(this)()
        Core.abTestModule?.startActivity()
        RequestTimerResetAction(this)()
        StartCurrencyTimerAction(this)()
    }

    override fun stopActivity() {
        // The background time is stored before buffered events are flushed, and the report job is
        // scheduled on the incoming queue last.
        UpdateLastBackgroundTimeAction(this)()
        Core.abTestModule?.stopActivity()
        RunSendBufferedEventsAction(this)()
        QueueManager.runIncoming { ReportJobService.scheduleIfStored() }
    }

    override fun sendBufferedEvents() {
        // With sending off, the events stay in the buffer.
        if (sendingEnabled) reportService.sendBufferedEvents()
    }

    /** Off: stored, and what was buffered goes out; on: stored, sending resumes and the request timer starts again. */
    override fun setTrackingEnabled(enabled: Boolean) {
        // Stored first, so the actions below see the new switch.
        projectService.trackingAvailable = enabled
        if (enabled) {
            EnableSendAction(this)()
            RequestTimerResetAction(this)()
        } else SendBufferedEventsAction(this)()
    }

    /** Sends once the buffer holds the configured events count. */
    override fun onEventAdded() {
        // E.g. with countForRequest 40, the add that brings the buffer to 40 events sends them.
        if (events.count() >= projectService.configuration.countForRequest) sendBufferedEvents()
    }

    override fun setEventProvider(provider: ((Record) -> Unit)?) {
        eventProvider = provider
    }

    override fun getEventProvider(): ((Record) -> Unit)? = eventProvider

    override fun setExperimentMarker(marker: ExperimentMarker?) {
        reportService.experimentMarker = marker
    }

    override fun freezeEvent(event: Record) {
        frozenEvent = event
    }

    /** The frozen event goes into the buffer. */
    override fun clearFreezedEvent() {
        // Added without the tracking switch or the count check, so it waits for the next send.
        frozenEvent?.let { events.addEvent(it) }
        frozenEvent = null
    }

    override fun startReportSending() {
        reportService.reportSendingEnabled = true
    }

    override fun stopReportSending() {
        reportService.reportSendingEnabled = false
    }

    override fun isReportSendingEnable(): Boolean = reportService.reportSendingEnabled
}
