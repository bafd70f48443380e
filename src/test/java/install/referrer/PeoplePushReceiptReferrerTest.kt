/*
 * Checks the user value, receipt, push and install-referrer paths of the SDK under Robolectric,
 * against a BackendStub server. Service binding completes on the main looper while SDK work runs
 * on its own queues, so settle idles both, twice, to follow work that passes between them.
 * playStore registers the Play Store package with Robolectric and binds its referrer service to a
 * binder that answers a given string. The referrer tests then run either the whole SDK or
 * InstallReferrerSource directly, with a callback that records each outcome.
 */
package install.referrer

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.Looper
import app.values.PeopleValue
import com.devtodev.analytics.external.analytics.DTDAnalytics
import com.devtodev.analytics.external.anticheat.DTDReceiptStatus
import com.devtodev.analytics.external.anticheat.DTDVerifyResponse
import com.devtodev.analytics.internal.core.Core
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import providers.InstallReferrerSource
import server.BackendStub
import testutil.Queues
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class PeoplePushReceiptReferrerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Every test instance gets its own server on a free port, and the After hook closes it.
     */
    private val stub = BackendStub("{}").start()
    /**
     * The component and intent that the referrer client binds to.
     */
    private val store = ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
    private val bind = Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(store)

    /**
     * start creates the activity once, so a second start in the same test only initializes again.
     */
    private var activity: ActivityController<Activity>? = null

    @After
    fun stop() {
        // Null-safe, because the referrer outcome test never starts an activity.
        activity?.pause()?.stop()
        Queues.drain()
        stub.close()
    }

    /** Initializes against the stand-in with an activity in the foreground. */
    private fun start() {
        DTDAnalytics.initialize(app, "key", stub.url)
        settle()
        if (activity == null) activity = Robolectric.buildActivity(Activity::class.java).setup()
        settle()
    }

    /** Main looper (service connections) and the SDK's queues, twice over. */
    private fun settle() = repeat(2) { shadowOf(Looper.getMainLooper()).idle(); Queues.drain() }

    private fun sent(code: String): List<JSONObject> {
        // Flushes and then keeps only the events with the given code, across every kept package.
        DTDAnalytics.sendBufferedEvents()
        Queues.drain()
        return stub.events().filter { it.getString("code") == code }
    }

    /** The Play Store side of the referrer client: installed, and its service answering [referrer]. */
    private fun playStore(referrer: String) {
        val packages = shadowOf(app.packageManager)
        // Without this package, the client answers FEATURE_NOT_SUPPORTED, as the first request of
        // the outcome test shows.
        packages.installPackage(PackageInfo().apply { packageName = store.packageName; longVersionCode = 80837300 })
        // The service entry and the intent filter let the bind intent resolve to the store
        // component.
        packages.addServiceIfNotPresent(store)
        packages.addIntentFilterForService(store, IntentFilter(bind.action))
        // Robolectric hands this binder to anyone who binds with the intent; it answers every call
        // with a bundle whose install_referrer holds the given string.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, store, object : IGetInstallReferrerService.Stub() {
            override fun c(request: Bundle?) = Bundle().apply { putString("install_referrer", referrer) }
        })
    }

    @Test
    fun peopleValuesGoOutAsOnePeopleEvent() {
        start()
        DTDAnalytics.setUserValue("name", PeopleValue.StringValue("Ann"))
        DTDAnalytics.setUserValue("score", PeopleValue.LongValue(5))
        DTDAnalytics.incrementUserValue("score", PeopleValue.LongValue(2))
        // name is set and then unset; score is set to 5 and then incremented by 2.
        DTDAnalytics.unsetUserValues(listOf("name"))
        var score: PeopleValue? = null
        DTDAnalytics.getUserValue("score") { score = it }
        Queues.drain()
        assertEquals(PeopleValue.LongValue(7), score)
        // All of these calls are expected to arrive as one up event, with score 7 and name sent as
        // JSON null.
        val values = sent("up").single().getJSONObject("values")
        assertEquals(7, values.getInt("score"))
        assertTrue(values.isNull("name"))

        // clearUser is expected to send another up event with cleared true.
        DTDAnalytics.clearUser()
        assertTrue(sent("up").last().getBoolean("cleared"))
    }

    @Test
    fun wholeNumberDoublesStayDoublesAcrossAStart() {
        start()
        // 180.0 is a whole number; after the second initialize it must still read back as a
        // DoubleValue, and so must the sum 0.5 + 0.5 = 1.0.
        DTDAnalytics.setUserValue("height", PeopleValue.DoubleValue(180.0))
        DTDAnalytics.setUserValue("ratio", PeopleValue.DoubleValue(0.5))
        DTDAnalytics.incrementUserValue("ratio", PeopleValue.DoubleValue(0.5))
        DTDAnalytics.initialize(app, "key", stub.url)
        settle()
        val values = mutableMapOf<String, PeopleValue?>()
        listOf("height", "ratio").forEach { key -> DTDAnalytics.getUserValue(key) { values[key] = it } }
        Queues.drain()
        assertEquals(mapOf("height" to PeopleValue.DoubleValue(180.0), "ratio" to PeopleValue.DoubleValue(1.0)), values)
    }

    @Test
    fun peopleRulesRefuseWrongTypes() {
        start()
        // Refused here: a string for age, an increment of the string title and a string increment
        // of coins. Only title with the value sir is expected to be sent.
        DTDAnalytics.setUserValue("age", PeopleValue.StringValue("old"))
        DTDAnalytics.setUserValue("title", PeopleValue.StringValue("sir"))
        DTDAnalytics.incrementUserValue("title", PeopleValue.LongValue(1))
        DTDAnalytics.incrementUserValue("coins", PeopleValue.StringValue("1"))
        val values = sent("up").single().getJSONObject("values")
        assertEquals("sir", values.getString("title"))
        assertEquals(listOf("title"), values.keys().asSequence().toList())
    }

    @Test
    fun receiptIsCheckedByTheServer() {
        start()
        // A fresh 2048-bit RSA pair. The text receipt is signed with SHA256withRSA, and both the
        // signature and the X.509 public key are Base64-encoded, the form that BackendStub's
        // /verify decodes.
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
        val signature = Signature.getInstance("SHA256withRSA").run {
            initSign(keys.private); update("receipt".toByteArray()); Base64.getEncoder().encodeToString(sign())
        }
        val publicKey = Base64.getEncoder().encodeToString(keys.public.encoded)
        val answers = mutableListOf<DTDVerifyResponse>()
        DTDAnalytics.verifyPayment("receipt", signature, publicKey) { answers.add(it) }
        // The same signature over different text fails the server's check, so the status is
        // expected to be ReceiptNotValid.
        DTDAnalytics.verifyPayment("forged", signature, publicKey) { answers.add(it) }
        Queues.drain()
        assertEquals(listOf(DTDReceiptStatus.ReceiptValid, DTDReceiptStatus.ReceiptNotValid), answers.map { it.receiptStatus })
    }

    @Test
    fun pushEventsCarryTheSession() {
        start()
        DTDAnalytics.pushToken("token", true)
        DTDAnalytics.pushReceived(5, 7)
        DTDAnalytics.pushOpened(6, 7, "app://x")
        val events = listOf("pt", "pr", "po").map { sent(it).single() }
        assertEquals("token", events[0].getString("token"))
        // Both push events carry the second argument, 7, as pushId.
        assertEquals(listOf(7, 7), events.drop(1).map { it.getInt("pushId") })
        assertEquals("app://x", events[2].getString("link"))
        assertTrue(events.all { it.has("sessionId") })
    }

    @Test
    fun callsBeforeInitializeAnswerOrLog() {
        // Clears the anti-cheat service and the push listener so these calls act as if the SDK
        // were not initialized.
        Core.antiCheatHolder.service = null
        Core.pushListenerProxy.listener = null
        var answer: DTDVerifyResponse? = null
        DTDAnalytics.verifyPayment("r", "s", "k") { answer = it }
        DTDAnalytics.pushToken("token", true)
        Queues.drain()
        // verifyPayment still answers, with ReceiptInternalError, while pushToken only logs.
        assertEquals(DTDReceiptStatus.ReceiptInternalError, answer!!.receiptStatus)
        assertTrue(ShadowLog.getLogsForTag("AnalyticsSDK").any { it.msg.contains("In the pushToken method") })
    }

    @Test
    fun referrerIsTrackedAtTheFirstStartOnly() {
        // The referrer is percent-encoded, and %20 is expected to arrive decoded as a space.
        playStore("utm_source=google&utm_medium=cpc&utm_campaign=spring%20sale")
        // Two starts in one process, yet exactly one rf event is expected.
        start()
        start()
        val referrer = sent("rf").single()
        assertEquals(listOf("google", "cpc", "spring sale"), listOf("source", "medium", "campaign").map { referrer.getString(it) })
    }

    @Test
    fun referrerOutcomesReachTheCallbackMapped() {
        val results = mutableListOf<ReferrerResult>()
        val callback = object : ReferrerStateCallback {
            override fun onReferrerState(referrerResult: ReferrerResult) { results.add(referrerResult) }
            // Only state results are recorded; the close notification is ignored.
            override fun onReferrerStateClose(referrerResult: ReferrerResult) = Unit
        }
        fun request(context: Context = app) {
            // Each request builds a new source and fetcher on the given context; settle lets the
            // bind and the queued work finish.
            val source = InstallReferrerSource(InstallReferrerFetcher(context))
            source.requestReferrer(ReferrerStateNotifier(callback, PlayServiceWrapper(source)))
            settle()
        }
        request() // no Play Store: the client answers FEATURE_NOT_SUPPORTED
        playStore("utm_source=x")
        request() // the referrer, then the unbinding that ends it reaches the client as a disconnect
        // From here on, Robolectric refuses binds to the store component.
        shadowOf(app).declareComponentUnbindable(store)
        request() // the bind is refused: SERVICE_UNAVAILABLE
        request(object : ContextWrapper(app) { // the referrer library's classes are missing at run time
            override fun getApplicationContext(): Context = throw NoClassDefFoundError("com/android/installreferrer/api/InstallReferrerClient")
        })
        // Results come in request order; the second request adds two entries, the referrer data
        // and then UnknownResult for the disconnect that follows unbinding.
        assertEquals(listOf(ReferrerResult.FeatureNotSupportedResult, ReferrerResult.ReferrerData("utm_source=x", false, 0, 0),
            ReferrerResult.UnknownResult, ReferrerResult.DeveloperErrorResult, ReferrerResult.UnavailableResult), results)
    }
}
