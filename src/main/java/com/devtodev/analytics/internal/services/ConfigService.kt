package com.devtodev.analytics.internal.services

import app.identity.IdentifierReceiver
import app.identity.IdentifierRequester
import app.service.tasks.GetBackendIdentifiersTask
import app.service.tasks.RetryGetOfferTask
import app.service.tasks.RunIncomingAbConfigTask
import app.service.tasks.ResetReceivingFlagTask
import app.service.tasks.RunIncomingUserBackendIdsTask
import backend.BackendApi
import backend.BackendMessage
import backend.BackendUserDataRetry
import backend.Batch
import backend.InvolvedExperiment
import backend.InvolvedExperimentsResult
import backend.SummaryBackendData
import backend.UserData
import com.devtodev.analytics.internal.backend.Identifiers
import com.devtodev.analytics.internal.core.Core
import com.devtodev.analytics.internal.logger.Logger
import com.devtodev.analytics.internal.queue.QueueManager
import experiments.SuitableExperimentsInfo
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Asks the server for the SDK configuration and the user's ids (and, for the A/B module, its config). */
class ConfigService internal constructor(
    private val backend: BackendApi,
    private val projectService: ProjectService,
    private val userService: UserService,
    private val abTestRemoteConfigService: ABTestRemoteConfigService,
    private val suitableExperimentsService: SuitableExperimentsService,
) : IdentifierRequester {
    /** Asks the server again for the user's ids; the identifiers listener gets the answer. */
    override fun request() = receiveUserBackendIds()

    /** A user request is under way. */
    var isReceivingUserIds: Boolean = false

    /** Told the user data that comes with the ids (the A/B audience). */
    internal var userDataHandler: ((UserData) -> Unit)? = null

    /** Asks for the configuration; an answer becomes the project's configuration. */
    fun receiveConfig() {
        val message = BackendMessage("{}", userService.identifiers())
        QueueManager.runNetwork {
            val answer = backend.getConfig("getConfig", message).configuration
            QueueManager.runIncoming {
                if (answer != null) projectService.configuration = answer
            }
        }
    }

    /** Asks for the user's ids on the network thread, unless a request is under way. */
    fun receiveUserBackendIds() {
        if (isReceivingUserIds) return
        isReceivingUserIds = true
        QueueManager.runNetwork(GetBackendIdentifiersTask(
            this, projectService.projectId, projectService.appVersion, userService.identifiers(), projectService.versionCode,
        ))
    }

    /**
     * Runs on the network thread: asks for the ids of the device of project [projectId] and
     * stores them; a retry answer asks again after the delay the server gave.
     */
    internal fun getBackendIdentifiers(projectId: Long, appVersion: String, identifiers: Identifiers, versionCode: Long) {
        val body = JSONObject().put("appVersion", appVersion).put("versionCode", versionCode).toString()
        val answer = backend.getUserDataResponse("getUserData", BackendMessage(body, identifiers))
        QueueManager.runIncoming {
            when (answer) {
                is SummaryBackendData -> {
                    projectService.saveBackendIds(projectId, answer.userIdentifications)
                    IdentifierReceiver(Core.identifierHolder)(answer.userIdentifications.devtodevId)
                    userDataHandler?.invoke(answer.userData)
                }
                is BackendUserDataRetry -> QueueManager.schedule(answer.retryAfter * 1000, RunIncomingUserBackendIdsTask(this))
                else -> Logger.warning("The user's ids were not received: $answer")
            }
        }
        QueueManager.runIncoming(ResetReceivingFlagTask(this))
    }

    /** Gets the A/B config ([Batch]); called on the network thread. */
    internal var configReceivedHandler: ((Batch) -> Unit)? = null
    /** Told on the incoming queue that the A/B config could not be had. */
    internal var experimentLoadErrorHandler: ((Exception) -> Unit)? = null
    /** Told on the incoming queue which stored experiments no longer run. */
    internal var inactiveExperimentsHandler: ((List<Long>) -> Unit)? = null
    /** Gets the offer for the experiments asked; called on the network thread. */
    internal var offersReceivedHandler: ((List<InvolvedExperiment>, SuitableExperimentsInfo) -> Unit)? = null
    /** Checks a pending offer again after a failed request. */
    internal var offerTimeoutCheck: (() -> Unit)? = null

    /** Asks for the A/B config, then which of the stored experiments no longer run. */
    fun receiveABConfig() {
        val message = BackendMessage("{}", userService.identifiers())
        QueueManager.runNetwork {
            val state = backend.getAbTestConfig("receiveABConfig", message)
            if (state is Batch) {
                configReceivedHandler?.invoke(state)
                QueueManager.runIncoming { checkInactiveExperiments() }
            } else {
                QueueManager.runIncoming { experimentLoadErrorHandler?.invoke(Exception("[A/B-Test Module] The A/B config could not be received")) }
            }
        }
    }

    private fun checkInactiveExperiments() {
        val ids = abTestRemoteConfigService.experimentIds()
        if (ids.isEmpty()) return
        val message = BackendMessage(JSONObject().put("experiments", JSONArray(ids)).toString(), userService.identifiers())
        QueueManager.runNetwork {
            try {
                val inactive = backend.getExperiments("receiveABConfig", message).inactive
                QueueManager.runIncoming { inactiveExperimentsHandler?.invoke(inactive) }
            } catch (e: JSONException) {
                Logger.warning("[A/B-Test Module] The experiments' state could not be read; the A/B config is asked again later")
                QueueManager.schedule(AB_CONFIG_RETRY_MILLIS, RunIncomingAbConfigTask(this))
            }
        }
    }

    /** Asks the server to offer one of the suitable experiments; a failed request is retried. */
    fun receiveAbBackendOffers() {
        val ids = suitableExperimentsService.getSuitableExperiments()
        val message = BackendMessage(JSONObject().put("experiments", JSONArray(ids)).toString(), userService.identifiers())
        QueueManager.runNetwork {
            val result = backend.getOffers("receiveAbBackendOffers", message)
            if (result is InvolvedExperimentsResult) {
                offersReceivedHandler?.invoke(result.experiments, SuitableExperimentsInfo(ids))
            } else {
                QueueManager.schedule(OFFER_RETRY_MILLIS, RetryGetOfferTask(this))
            }
        }
    }

    /** After a failed offer request: asks again while the activation hold-up lasts, else fails the offer. */
    fun retryGetOffer() {
        offerTimeoutCheck?.invoke()
    }

    private companion object {
        const val AB_CONFIG_RETRY_MILLIS = 60_000L
        const val OFFER_RETRY_MILLIS = 1_000L
    }
}
