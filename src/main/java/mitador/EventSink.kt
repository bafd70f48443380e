/*
 * Interface through which the facade and its action classes reach the analytics core. Each action
 * reads the facade's nullable sink, runs its own validation and exclusion check, then calls one
 * tracking method with the validated data. Getters answer through callbacks rather than return
 * values. The lifecycle listener and flush calls drive the activity and buffer methods.
 */
package mitador

import com.devtodev.analytics.external.analytics.DTDAccrualType
import com.devtodev.analytics.external.analytics.DTDFinishProgressionEventParameters
import com.devtodev.analytics.external.analytics.DTDReferralProperty
import com.devtodev.analytics.external.analytics.DTDStartProgressionEventParameters
import com.devtodev.analytics.internal.validator.PaymentData
import com.devtodev.analytics.internal.validator.SocialNetworkPostData
import com.devtodev.analytics.internal.validator.ValidateAdImpressionData
import params.ParamsMap
import payments.PaymentType

import org.json.JSONObject

/**
 * Operations of the analytics core that the facade forwards to: tracking calls, state reads
 * and activity hooks.
 */
internal interface EventSink {
    fun trackCustomEvent(eventName: String, params: Map<String, Any>)
    fun trackResourceChange(accrual: Int, resources: ParamsMap)
    /**
     * CurrencyAccrualAction passes the validated source as the third argument.
     */
    fun trackCurrencyAccrual(currencyName: String, currencyAmount: Long, accrualType: String, type: DTDAccrualType)
    fun trackCurrentBalance(currencyBalance: ParamsMap)
    fun trackStartProgression(event: String, params: DTDStartProgressionEventParameters)
    fun trackFinishProgression(event: String, params: DTDFinishProgressionEventParameters)
    fun trackSocialNetworkPost(data: SocialNetworkPostData)
    fun trackReferrer(properties: Map<DTDReferralProperty, String>)
    fun trackTutorial(step: Int)
    fun trackPayment(data: PaymentData, type: PaymentType)
    fun trackAdImpression(data: ValidateAdImpressionData)
    fun trackVirtualCurrencyPayment(purchaseId: String, purchaseType: String, currencyAmount: Long, spentCurrencies: ParamsMap)
    fun trackEventByName(name: String)
    fun setUserId(userId: String)

    /**
     * When no sink exists, the facade's actions call these callbacks themselves with 0 or an empty
     * string.
     */
    fun getCurrentLevel(callback: (Int) -> Unit)
    fun setCurrentLevel(level: Int)
    fun checkTrackingAvailable(callback: (Boolean) -> Unit)
    fun getDeviceId(callback: (String) -> Unit)
    fun getSdkUserId(callback: (String) -> Unit)
    fun getUserId(callback: (String) -> Unit)
    fun replaceUserId(oldId: String, newId: String)
    fun getObfuscatedAccountId(callback: (String) -> Unit)

    fun sendJsonEvents(events: List<JSONObject>)
    fun queryIsActive(callback: (Boolean) -> Unit)

    /**
     * Invoked from the facade's lifecycle listener on the incoming queue.
     */
    fun startActivity()
    fun stopActivity()
    fun sendBufferedEvents()
    fun setTrackingEnabled(enabled: Boolean)
    fun onEventAdded()

    /**
     * Without a sink, the facade reads this limit from the default configuration instead.
     */
    val eventParamsCount: Int
}
