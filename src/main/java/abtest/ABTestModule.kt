/*
 * Runs an A/B-test flow: it builds an audience description from user, device and people data, then
 * checks each event for matching experiments. When one matches, it pauses report sending while an
 * offer is requested and applies the offered experiment's parameters as remote config. Control
 * goes from searchForSuitableExperiments, installed as the event controller's provider, to the
 * backend offer request, then to applyExperimentParameters or cancelExperiments. Two timed tasks,
 * configTask and activationTask, limit how long each phase waits. The handlers in this package
 * share the injected services, remoteConfigListener, offerTimedOut and isActive.
 */
package abtest

import people.PeopleInfo
import backend.UserData
import com.devtodev.analytics.external.abtest.DTDRemoteConfigChangeResult
import com.devtodev.analytics.external.abtest.DTDRemoteConfigListener
import com.devtodev.analytics.external.abtest.DTDRemoteConfigReceiveResult
import com.devtodev.analytics.internal.core.IServicesFactory
import app.report.Record
import com.devtodev.analytics.internal.logger.Logger
import com.devtodev.analytics.internal.managers.IEventController
import experiments.AudienceRequest
import experiments.ExperimentMarker
import kotlin.math.floor

class ABTestModule(
    servicesFactory: IServicesFactory,
    val eventController: IEventController
) : ABTestApi {

    /**
     * resetExperiment sits in the companion so the handler classes can import and call it with the
     * module passed in.
     */
    companion object {

        // Drops the current experiment state and starts looking for suitable experiments again.
        internal fun resetExperiment(controller: ABTestModule) {
            controller.userConfigService.clearRemoteConfigParameters()
            controller.involvedExperiments.clearExperimentMarker()
            // Re-installing the search as provider lets the next event start a new search;
            // resumeReporting then releases the held event and buffered reports.
            controller.eventController.setEventProvider { event ->
                controller.searchForSuitableExperiments(event)
            }
            controller.resumeReporting()
        }
    }

    val abTestConfigService = servicesFactory.abTestConfigService
    val abTestRemoteConfigService = servicesFactory.abTestRemoteConfigService
    val involvedExperiments = servicesFactory.involvedExperimentsService
    val suitableExperiments = servicesFactory.suitableExperimentsService
    val userConfigService = servicesFactory.userConfigService
    val taskService = servicesFactory.taskService
    val reportService = servicesFactory.reportService
    val userService = servicesFactory.userService
    val projectService = servicesFactory.projectService
    val peopleService = servicesFactory.peopleService

    /**
     * Receives the received, prepare-to-change and changed callbacks; while null, no outcome is
     * reported.
     */
    var remoteConfigListener: DTDRemoteConfigListener? = null

    // Set once the config task runs out of time; audience updates and experiment search stop afterwards.
    var offerTimedOut: Boolean = false

    /**
     * Toggled by startActivity and stopActivity; the timeout handlers report a failure and reset
     * only while this is true.
     */
    var isActive = true
    override fun startActivity() {
        isActive = true
        // Once a marked experiment is found, no search provider is installed again.
        if (involvedExperiments.isMarkedExperimentFound) return
        // An existing provider is kept, so repeated calls do not replace it.
        if (eventController.getEventProvider() == null) {
            eventController.setEventProvider { event -> searchForSuitableExperiments(event) }
        }
    }

    override fun stopActivity() {
        isActive = false
        // If an activation wait is running, it is abandoned: the pending suitable experiments are
        // marked processed so they are not offered again, and the listener hears of the failure
        // only when no marker was cached yet.
        if (taskService.activationTask.isTimeoutValid) {
            taskService.activationTask.stopTask()
            resumeReporting()
            userConfigService.clearRemoteConfigParameters()
            suitableExperiments.markAsProcessed(suitableExperiments.getSuitableExperiments())
            if (involvedExperiments.getCacheExperimentMarker() == null) {
                remoteConfigListener?.onChanged(DTDRemoteConfigChangeResult.Failure,
                    Exception("[A/B-Test Module] Offer refused, because application enter background"))
            }
            involvedExperiments.clearExperimentMarker()
        }
        // The provider is cleared in all cases, so no search runs while inactive.
        eventController.setEventProvider(null)
    }

    override fun getConfig(): Map<String, Any>? {
        return userConfigService.getUserConfig()
    }

    /**
     * Needs a cached marker that is not yet started; it then cancels the activation timeout, tags
     * later events with the marker and stops searching.
     */
    override fun activateInvolvedExperiment() {
        if (involvedExperiments.getCacheExperimentMarker() == null) {
            Logger.warning("[A/B-Test Module] Current user is not involved into the experiment")
            return
        }

        if (involvedExperiments.isActiveExperimentStarted()) {
            Logger.warning("[A/B-Test Module] Involved experiment is already active")
            return
        }

        taskService.activationTask.stopTask()
        involvedExperiments.startActiveExperiment()
        involvedExperiments.activateExperimentMarker()
        val cachedMarker = involvedExperiments.tryLoadExperimentMarker()
        eventController.setExperimentMarker(cachedMarker)
        eventController.setEventProvider(null)
        resumeReporting()
    }

    /**
     * Prefers cancelling the involved experiment; only when there is none are the pending suitable
     * experiments cancelled; with neither, it just logs.
     */
    override fun resetConfiguration() {
        val marker = involvedExperiments.tryLoadExperimentMarker()
        val suitableExperimentsList = suitableExperiments.getSuitableExperiments()
        return if (marker != null) {
            cancelExperiments(listOf(marker.id))
            Logger.warning("[A/B-Test Module] Involved experiment [${marker.id}] canceled!")
        } else if (suitableExperimentsList.isNotEmpty()) {
            cancelExperiments(suitableExperimentsList)
            Logger.warning("[A/B-Test Module] Offer request aborted, suitable experiments [${suitableExperimentsList}] canceled!")
        } else {
            Logger.warning("[A/B-Test Module] Unable to reset configuration, no suitable experiment found")
        }
    }

    fun initialize() {
        // Order matters: expired experiments are removed and the audience computed before the
        // config is requested.
        abTestRemoteConfigService.deleteExpiredExperiments()
        updateAudienceState(null)
        abTestConfigService.receiveABConfig()
        // A config wait that is still running is not launched a second time.
        if (taskService.configTask.isTimeoutValid) return
        // A holdUpTime of 0 starts no timeout; otherwise expiry sets offerTimedOut, which turns
        // audience updates and searches into no-ops, and reports a receive failure.
        if (taskService.configTask.holdUpTime > 0) {
            taskService.configTask.launchTask {
                offerTimedOut = true
                remoteConfigListener?.onReceived(DTDRemoteConfigReceiveResult.Failure)
            }
        }
    }

    /**
     * With null userData, all backend-derived fields of the request stay null; only device,
     * language, country, level and people parameters are filled.
     */
    internal fun updateAudienceState(userData: UserData?) {
        if (offerTimedOut) return
        val userLevel = userService.getUserLevel()
        val parameters = peopleService.getParameters(true)
        val peopleInfo = PeopleInfo(userLevel, 0, parameters, null)
        val screenInch = projectService.getDeviceResolution().getScreenInches()
        val language = projectService.getDeviceConstants().getLanguage()

        val userProps = abTestRemoteConfigService.getUserProperties()
        val audienceRequest = AudienceRequest(
            screenInch,
            userProps?.country,
            language,
            null,
            userService.getUserLevel(),
            peopleInfo,
        )
        audienceRequest.created = userData?.created
        audienceRequest.isNewUser = userData?.isNewUser
        audienceRequest.firstVersion = userData?.firstVersion
        audienceRequest.payingCapacity = userData?.payingCapacity
        audienceRequest.paymentsCount = userData?.paymentsCount
        audienceRequest.paymentsSum = userData?.paymentsSum
        audienceRequest.subscriptionPaymentsCount = userData?.subscriptionPaymentsCount
        audienceRequest.subscriptionPaymentsSum = userData?.subscriptionPaymentsSum
        audienceRequest.subscriptionStatus = userData?.subscriptionStatus
        audienceRequest.channel = userData?.channel
        audienceRequest.campaign = userData?.campaign


        // hasPayments is set only for a count above 0; a null count counts as 0 and leaves it
        // untouched.
        if ((audienceRequest.paymentsCount ?: 0) > 0) audienceRequest.hasPayments = true
        if (audienceRequest.created != null) {
            // Whole days elapsed since the user was created.
            val diff = ((System.currentTimeMillis()) - audienceRequest.created!!)
            // One day is 86,400,000 ms; a difference of 129,600,000 ms gives 1.5, which floor
            // turns into 1.
            val diffInDays = diff.toDouble() / 86400000.0;
            audienceRequest.daysSinceCreated = floor(diffInDays).toLong();
        }

        // Old audience marks are cleared before the new request is evaluated.
        suitableExperiments.removeAudienceCheckMarks()
        suitableExperiments.updateActiveAudienceState(audienceRequest)
    }

    fun resumeReporting() {
        // Order: drop the held event, re-enable sending, then flush the buffer.
        eventController.clearFreezedEvent()
        eventController.startReportSending()
        reportService.sendBufferedEvents()
    }

    fun setupEventListener() {
        // Runs one search without an event at once, then searches on each later event.
        searchForSuitableExperiments(null)
        eventController.setEventProvider { event ->
            searchForSuitableExperiments(event)
        }
    }

    /**
     * Used when the marker is already known: reporting pauses, the config wait ends, and an
     * activation timeout starts; if it fires, the experiment is marked processed and the module
     * resets.
     */
    fun beginActiveExperiment(marker: ExperimentMarker) {
        eventController.stopReportSending()
        taskService.configTask.stopTask()
        taskService.activationTask.launchTask {
            involvedExperiments.tryLoadExperimentMarker()?.let {
                Logger.error("[A/B-Test Module] Involved experiment [${it.id}] was cancelled.\n\tReason: time is over")
                suitableExperiments.markAsProcessed(listOf(it.id))
            } ?: run {
                Logger.error("[A/B-Test Module] Init activation task error: involved experiment is loose")
            }
            resetExperiment(this)
        }
        remoteConfigListener?.onReceived(DTDRemoteConfigReceiveResult.Success)
        remoteConfigListener?.onPrepareToChange()
        applyExperimentParameters(marker)
    }

    fun searchForSuitableExperiments(event: Record?) {
        if (offerTimedOut) return
        if (involvedExperiments.isMarkedExperimentFound) return

        val suitableExpList = suitableExperiments.searchSuitableExperiments(event)
        // A successful search stops report sending below, so this check also stops a second search
        // from starting while one is pending.
        if (!(eventController.isReportSendingEnable() && suitableExpList.isNotEmpty())) return
        Logger.info("[A/B-Test Module] Suitable experiment is found!")
        // The triggering event is held until resumeReporting releases it.
        if (event != null) eventController.freezeEvent(event)

        // Buffered events are flushed before sending pauses, so events from before the match are
        // not held back.
        reportService.sendBufferedEvents()
        eventController.stopReportSending()
        eventController.setEventProvider(null)
        suitableExperiments.addSuitableExperiments(suitableExpList)

        // If the config wait is still running, the match counts as a successful receive and the
        // wait ends.
        if (taskService.configTask.isTimeoutValid) {
            taskService.configTask.stopTask()
            remoteConfigListener?.onReceived(DTDRemoteConfigReceiveResult.Success)
        }
        remoteConfigListener?.onPrepareToChange()
        // Gives the backend offer a time limit; on expiry the cached experiment, if any, is marked
        // processed and the module resets.
        taskService.activationTask.launchTask {
            involvedExperiments.tryLoadExperimentMarker()?.let {
                suitableExperiments.markAsProcessed(listOf(it.id))
                Logger.warning("[A/B-Test Module] Involved experiment [${it.id}] was cancelled.\n\tReason: time is over")

            }
            resetExperiment(this)
        }
        abTestConfigService.receiveAbBackendOffers()
    }

    /**
     * Marks the given ids processed so later searches skip them, clears the marker and applied
     * parameters, and restarts searching and reporting.
     */
    fun cancelExperiments(experiments: List<Long>) {
        taskService.activationTask.stopTask()
        suitableExperiments.markAsProcessed(experiments)
        eventController.setExperimentMarker(null)
        userConfigService.clearRemoteConfigParameters()
        involvedExperiments.clearExperimentMarker()
        eventController.setEventProvider { event ->
            searchForSuitableExperiments(event)
        }
        resumeReporting()
    }

    fun applyExperimentParameters(marker: ExperimentMarker) {
        // A false result means the experiment's parameters conflict with the existing remote
        // config; the experiment is then cancelled and the failure reported.
        if (userConfigService.toRemoteConfigParameters(marker)) {
            remoteConfigListener?.onChanged(DTDRemoteConfigChangeResult.Success, null)
        } else {
            val exception =
                Exception("[A/B-Test Module] Involved experiment [${marker.id}] was cancelled.\n\tReason: remote configuration intersection error")
            cancelExperiments(listOf(marker.id))
            remoteConfigListener?.onChanged(DTDRemoteConfigChangeResult.Failure, exception)
        }
    }
}
