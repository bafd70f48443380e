package mitador

import app.report.Record
import com.devtodev.analytics.external.analytics.DTDAccrualType
import com.devtodev.analytics.external.analytics.DTDFinishProgressionEventParameters
import com.devtodev.analytics.external.analytics.DTDReferralProperty
import com.devtodev.analytics.external.analytics.DTDStartProgressionEventParameters
import com.devtodev.analytics.internal.core.ServicesFactory
import com.devtodev.analytics.internal.managers.IEventController
import com.devtodev.analytics.internal.validator.PaymentData
import com.devtodev.analytics.internal.validator.SocialNetworkPostData
import com.devtodev.analytics.internal.validator.ValidateAdImpressionData
import experiments.ExperimentMarker
import org.json.JSONObject
import params.ParamsMap
import payments.PaymentType

/** The analytics core: builds each tracked event, buffers it and sends the reports. */
internal class AnalyticsCore(val facade: ServicesFactory) : EventSink, IEventController {
    val backend = facade.projectService
    val session = facade.activityService
    val queue = facade.reportService
    val requestTimer = RequestTimer()

    inner class RequestTimer {
        fun resetRequestTimer(): Unit = TODO("core issue")
    }

    fun setSendingEnabled(enabled: Boolean): Unit = TODO("core issue")
    fun onCurrencyAccrualTimerTick(): Unit = TODO("core issue")

    override val eventParamsCount: Int get() = TODO("core issue")
    override fun trackCustomEvent(eventName: String, params: Map<String, Any>): Unit = TODO("core issue")
    override fun trackResourceChange(accrual: Int, resources: ParamsMap): Unit = TODO("core issue")
    override fun trackCurrencyAccrual(currencyName: String, currencyAmount: Long, accrualType: String, type: DTDAccrualType): Unit = TODO("core issue")
    override fun trackCurrentBalance(currencyBalance: ParamsMap): Unit = TODO("core issue")
    override fun trackStartProgression(event: String, params: DTDStartProgressionEventParameters): Unit = TODO("core issue")
    override fun trackFinishProgression(event: String, params: DTDFinishProgressionEventParameters): Unit = TODO("core issue")
    override fun trackSocialNetworkPost(data: SocialNetworkPostData): Unit = TODO("core issue")
    override fun trackReferrer(properties: Map<DTDReferralProperty, String>): Unit = TODO("core issue")
    override fun trackTutorial(step: Int): Unit = TODO("core issue")
    override fun trackPayment(data: PaymentData, type: PaymentType): Unit = TODO("core issue")
    override fun trackAdImpression(data: ValidateAdImpressionData): Unit = TODO("core issue")
    override fun trackVirtualCurrencyPayment(purchaseId: String, purchaseType: String, currencyAmount: Long, spentCurrencies: ParamsMap): Unit = TODO("core issue")
    override fun trackEventByName(name: String): Unit = TODO("core issue")
    override fun setUserId(userId: String): Unit = TODO("core issue")
    override fun getCurrentLevel(callback: (Int) -> Unit): Unit = TODO("core issue")
    override fun setCurrentLevel(level: Int): Unit = TODO("core issue")
    override fun checkTrackingAvailable(callback: (Boolean) -> Unit): Unit = TODO("core issue")
    override fun getDeviceId(callback: (String) -> Unit): Unit = TODO("core issue")
    override fun getSdkUserId(callback: (String) -> Unit): Unit = TODO("core issue")
    override fun getUserId(callback: (String) -> Unit): Unit = TODO("core issue")
    override fun replaceUserId(oldId: String, newId: String): Unit = TODO("core issue")
    override fun getObfuscatedAccountId(callback: (String) -> Unit): Unit = TODO("core issue")
    override fun sendJsonEvents(events: List<JSONObject>): Unit = TODO("core issue")
    override fun queryIsActive(callback: (Boolean) -> Unit): Unit = TODO("core issue")
    override fun startActivity(): Unit = TODO("core issue")
    override fun stopActivity(): Unit = TODO("core issue")
    override fun sendBufferedEvents(): Unit = TODO("core issue")
    override fun setTrackingEnabled(enabled: Boolean): Unit = TODO("core issue")
    override fun onEventAdded(): Unit = TODO("core issue")

    override fun setEventProvider(provider: ((Record) -> Unit)?): Unit = TODO("core issue")
    override fun getEventProvider(): ((Record) -> Unit)? = TODO("core issue")
    override fun setExperimentMarker(marker: ExperimentMarker?): Unit = TODO("core issue")
    override fun freezeEvent(event: Record): Unit = TODO("core issue")
    override fun clearFreezedEvent(): Unit = TODO("core issue")
    override fun startReportSending(): Unit = TODO("core issue")
    override fun stopReportSending(): Unit = TODO("core issue")
    override fun isReportSendingEnable(): Boolean = TODO("core issue")
}
