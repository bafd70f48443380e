package com.devtodev.analytics.internal.services

import app.identity.IdentifierReceiver
import app.identity.IdentifierRequester
import app.service.tasks.GetBackendIdentifiersTask
import app.service.tasks.ResetReceivingFlagTask
import app.service.tasks.RunIncomingUserBackendIdsTask
import backend.BackendApi
import backend.BackendMessage
import backend.BackendUserDataRetry
import backend.SummaryBackendData
import backend.UserData
import com.devtodev.analytics.internal.backend.Identifiers
import com.devtodev.analytics.internal.core.Core
import com.devtodev.analytics.internal.logger.Logger
import com.devtodev.analytics.internal.queue.QueueManager
import org.json.JSONObject

/** Asks the server for the SDK configuration and the user's ids (and, for the A/B module, its config). */
class ConfigService internal constructor(
    private val backend: BackendApi,
    private val projectService: ProjectService,
    private val userService: UserService
) : IdentifierRequester {
    /** Asks the server again for the user's ids; the identifiers listener gets the answer. */
    override fun request() = receiveUserBackendIds()

    /** A user request is under way. */
    var i: Boolean = false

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
        if (i) return
        i = true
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

    fun receiveABConfig(): Unit = TODO("A/B issue")
    fun receiveAbBackendOffers(): Unit = TODO("A/B issue")
    fun retryGetOffer(): Unit = TODO("A/B issue")
}
