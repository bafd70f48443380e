/*
 * The SDK's public entry point, where most calls are posted to QueueManager's incoming queue.
 * Three routes lead from here: typed actions built on the analytics facade, forward for calls that
 * need the current EventSink, and abTest for calls on the A/B module. Both helpers give a waiting
 * callback a neutral answer (an empty string, false or an empty map) and log when their target is
 * missing. initialize, virtualCurrencyPayment, sendBufferedEvents, setUserValue,
 * incrementUserValue, getUserValue and the push calls do not go through the queue here.
 * verifyPayment goes to the network queue instead.
 */
package com.devtodev.analytics.external.analytics

import anticheat.VerifyPaymentAction
import app.identity.IdentifierDispatch
import app.people.ClearUserAction
import app.people.UnsetAction
import app.values.PeopleValue
import android.content.Context
import com.devtodev.analytics.external.abtest.DTDRemoteConfigListener
import com.devtodev.analytics.external.anticheat.DTDVerifyResponse
import com.devtodev.analytics.internal.core.Core
import com.devtodev.analytics.internal.queue.QueueManager
import com.devtodev.analytics.internal.validator.Validator
import com.devtodev.analytics.internal.validator.ValidatorRules
import mitador.AdImpressionAction
import mitador.CurrencyAccrualAction
import mitador.CurrentBalanceAction
import mitador.CurrentLevelAction
import mitador.CustomEventAction
import mitador.DeviceIdAction
import mitador.EventSink
import mitador.FinishProgressionAction
import mitador.ObfuscatedAccountIdAction
import mitador.PaymentAction
import mitador.ReferrerAction
import mitador.ReplaceUserIdAction
import mitador.SetCurrentLevelAction
import mitador.SetTrackingAvailabilityAction
import mitador.SetUserIdAction
import mitador.TutorialAction
import org.json.JSONObject
import params.ParamsMap
import payments.PaymentType

/** The SDK's public calls: initialize first; every call is queued and runs in order. */
object DTDAnalytics {
    /**
     * A getter read on each use. For action calls it is read when the app calls; inside forward
     * and abTest it is read when the queued block runs.
     */
    private val facade get() = Core.analyticsProxy

    /**
     * Runs directly on the caller's thread, not through the queue.
     */
    fun initialize(context: Context, appKey: String, serverUrl: String) = Core.initialize(context, appKey, serverUrl)

    /**
     * The parameters default to an empty set.
     */
    fun customEvent(eventName: String, parameters: DTDCustomEventParameters = DTDCustomEventParameters()) =
        QueueManager.runIncoming(CustomEventAction(facade, eventName, parameters))

    fun realCurrencyPayment(orderId: String, price: Double, currencyCode: String, transactionData: String = "") =
        QueueManager.runIncoming(PaymentAction(facade, PaymentType.RealCurrencyPayment, orderId, price, currencyCode, transactionData))

    fun subscriptionPayment(orderId: String, price: Double, currencyCode: String, transactionData: String = "") =
        QueueManager.runIncoming(PaymentAction(facade, PaymentType.SubscriptionPayment, orderId, price, currencyCode, transactionData))

    fun currencyAccrual(currencyName: String, currencyAmount: Int, source: String, accrualType: DTDAccrualType) =
        QueueManager.runIncoming(CurrencyAccrualAction(facade, currencyName, currencyAmount, source, accrualType))

    fun currentBalance(balance: Map<String, Long>) = QueueManager.runIncoming(CurrentBalanceAction(facade, balance))

    /**
     * The event is dropped when its name is excluded under code "ps".
     */
    fun startProgressionEvent(eventName: String, parameters: DTDStartProgressionEventParameters = DTDStartProgressionEventParameters()) =
        forward("startProgressionEvent") { sink ->
            if (!Validator.isExcluded("ps", eventName)) sink.trackStartProgression(eventName, parameters)
        }

    fun finishProgressionEvent(eventName: String, parameters: DTDFinishProgressionEventParameters = DTDFinishProgressionEventParameters()) =
        QueueManager.runIncoming(FinishProgressionAction(facade, parameters, eventName))

    fun adImpression(sourceType: String, revenue: Double, currency: String, network: String? = null) =
        QueueManager.runIncoming(AdImpressionAction(facade, sourceType, revenue, currency, network))

    fun referrer(utm: Map<DTDReferralProperty, String>) = QueueManager.runIncoming(ReferrerAction(facade, utm))

    fun tutorial(step: Int) = QueueManager.runIncoming(TutorialAction(facade, step))

    /**
     * Goes straight to the facade on the caller's thread, not through the incoming queue.
     */
    fun virtualCurrencyPayment(purchaseId: String, purchaseType: String, purchaseAmount: Int, resources: Map<String, Int>) =
        facade.reportVirtualPayment(purchaseId, purchaseType, purchaseAmount, resources)

    /**
     * A null from the validator means the input was rejected, and nothing is tracked.
     */
    fun socialNetworkPost(socialNetwork: String, reason: String) = forward("socialNetworkPost") { sink ->
        val data = ValidatorRules.validateSocialNetworkPost(socialNetwork, reason)
        if (data != null && !Validator.isExcluded("sn", socialNetwork)) sink.trackSocialNetworkPost(data)
    }

    /**
     * Dropped when the name is excluded under code "ue".
     */
    fun eventByName(name: String) = forward("eventByName") { sink ->
        if (!Validator.isExcluded("ue", name)) sink.trackEventByName(name)
    }

    /** [accrual] is the resources' direction as the app counts it (e.g. 1 earned, 0 spent). */
    fun resourceChange(accrual: Int, resources: Map<String, Long>) = forward("resourceChange") { sink ->
        if (!Validator.isExcluded("rc", null)) sink.trackResourceChange(accrual, ParamsMap(resources))
    }

    /**
     * With a null name, the exclusion check covers the whole "js" event type.
     */
    fun sendJsonEvents(events: List<JSONObject>) = forward("sendJsonEvents") { sink ->
        if (!Validator.isExcluded("js", null)) sink.sendJsonEvents(events)
    }

    fun setCurrentLevel(level: Int) = QueueManager.runIncoming(SetCurrentLevelAction(facade, level))

    fun getCurrentLevel(callback: (Int) -> Unit) = QueueManager.runIncoming(CurrentLevelAction(facade, callback))

    fun setUserId(userId: String) = QueueManager.runIncoming(SetUserIdAction(facade, userId))

    /**
     * Before initialize the callback gets "".
     */
    fun getUserId(callback: (String) -> Unit) = forward("getUserId", { callback("") }) { it.getUserId(callback) }

    fun replaceUserId(fromUserId: String, toUserId: String) =
        QueueManager.runIncoming(ReplaceUserIdAction(facade, fromUserId, toUserId))

    fun getDeviceId(callback: (String) -> Unit) = QueueManager.runIncoming(DeviceIdAction(facade, callback))

    /** The id the server gave this device, "" until it answered. */
    fun getSdkUserId(callback: (String) -> Unit) = forward("getSdkUserId", { callback("") }) { it.getSdkUserId(callback) }

    fun getObfuscatedAccountId(callback: (String) -> Unit) = QueueManager.runIncoming(ObfuscatedAccountIdAction(facade, callback))

    fun setTrackingAvailability(value: Boolean) = QueueManager.runIncoming(SetTrackingAvailabilityAction(facade, value))

    /**
     * Before initialize the callback gets false.
     */
    fun isTrackingAvailable(callback: (Boolean) -> Unit) =
        forward("isTrackingAvailable", { callback(false) }) { it.checkTrackingAvailable(callback) }

    /** Whether the app is in the foreground. */
    fun isActive(callback: (Boolean) -> Unit) = forward("isActive", { callback(false) }) { it.queryIsActive(callback) }

    /**
     * Called directly, not queued, so it does not wait for earlier queued calls.
     */
    fun sendBufferedEvents() = facade.flushBufferedEvents()

    /** The listener gets the id the server gives this device. */
    fun setIdentifiersListener(listener: DTDIdentifiersListener) =
        QueueManager.runIncoming(IdentifierDispatch(Core.identifierHolder, listener))

    /**
     * Runs on the network queue, not the incoming one, so it is not ordered with the queued calls.
     * The callback's status comes from HttpBackend.verifyReceipt.
     */
    fun verifyPayment(receipt: String, signature: String, publicKey: String, callback: (DTDVerifyResponse) -> Unit) =
        QueueManager.runNetwork(VerifyPaymentAction(Core.antiCheatHolder, callback, receipt, signature, publicKey))

    /**
     * setUserValue and incrementUserValue call the people service directly; unsetUserValues and
     * clearUser are queued.
     */
    fun setUserValue(key: String, value: PeopleValue) = Core.peopleService.set(key, value)

    fun incrementUserValue(key: String, value: PeopleValue) = Core.peopleService.increment(key, value)

    fun getUserValue(key: String, callback: (PeopleValue?) -> Unit) = Core.peopleService.getParameter("getValue", key, callback)

    fun unsetUserValues(keys: List<String>) = QueueManager.runIncoming(UnsetAction(Core.peopleService, keys))

    fun clearUser() = QueueManager.runIncoming(ClearUserAction(Core.peopleService))

    /**
     * The three push calls go straight to the push proxy without queuing.
     */
    fun pushToken(token: String, enabled: Boolean) = Core.pushListenerProxy.notifyPushToken(token, enabled)

    fun pushReceived(timestamp: Long, pushId: Int) = Core.pushListenerProxy.notifyPushReceived(timestamp, pushId)

    fun pushOpened(timestamp: Long, pushId: Int, link: String?) = Core.pushListenerProxy.notifyPushOpened(timestamp, pushId, link)

    /**
     * If there is no A/B module when this runs, the listener is not kept anywhere.
     */
    fun setRemoteConfigListener(listener: DTDRemoteConfigListener) =
        abTest("setRemoteConfigListener") { it.remoteConfigListener = listener }

    fun activateInvolvedExperiment() = abTest("activateInvolvedExperiment") { it.activateInvolvedExperiment() }

    fun resetConfiguration() = abTest("resetConfiguration") { it.resetConfiguration() }

    /** The applied experiment group's parameters; empty without one. */
    fun getCurrentConfig(callback: (Map<String, Any>) -> Unit) =
        abTest("getCurrentConfig", { callback(emptyMap()) }) { callback(it.getConfig() ?: emptyMap()) }

    /** Queues [call] on the current sink; before initialize, answers with [notInitialized] and logs. */
    private fun forward(method: String, notInitialized: () -> Unit = {}, call: (EventSink) -> Unit) = QueueManager.runIncoming {
        // Read when the block runs, so a call made before initialize sees the sink if it exists by
        // then.
        val sink = facade.sink
        if (sink == null) {
            // The fallback runs before the log, so a waiting callback still gets its answer when
            // there is no sink.
            notInitialized()
            facade.logNotInitialized(method)
        } else {
            call(sink)
        }
    }

    /** Queues [call] on the A/B module; while there is none, answers with [notInitialized] and logs. */
    private fun abTest(method: String, notInitialized: () -> Unit = {}, call: (abtest.ABTestModule) -> Unit) = QueueManager.runIncoming {
        // Read when the block runs, so the module that exists at that moment is used.
        val module = Core.abTestModule
        if (module == null) {
            notInitialized()
            facade.logNotInitialized(method)
        } else {
            call(module)
        }
    }
}
