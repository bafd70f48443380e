/*
 * Drives the public analytics facade end to end under Robolectric against a local BackendStub HTTP
 * server, and checks what the server kept as report packages. Each test calls start, which
 * launches the server with a config JSON, initializes the SDK against its URL and brings an
 * activity to the foreground. The After hook sends the activity to the background and closes the
 * server. Facade calls finish asynchronously, so every step is followed by Queues.drain. Getters
 * are read through answer, which returns the value a callback delivered once the queues are
 * drained. sent forces a flush and groups what the server kept by event code.
 */
package com.devtodev.analytics.external.analytics

import android.app.Activity
import com.devtodev.analytics.internal.core.Core
import com.devtodev.analytics.internal.queue.QueueManager
import experiments.ExperimentMarker
import mitador.AnalyticsCore
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import server.BackendStub
import testutil.Queues
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class DTDAnalyticsTest {
    private lateinit var stub: BackendStub
    /**
     * Null while nothing is in the foreground, so background does nothing the second time, as when
     * a test's own call is followed by the After hook.
     */
    private var activity: ActivityController<Activity>? = null

    /** Starts the server with [config], initializes against it and brings an activity to the foreground. */
    private fun start(config: String = "{}") {
        // The config string is spliced into raw JSON, so it must itself be a JSON object literal;
        // BackendStub answers /config with exactly this object.
        stub = BackendStub("""{"config": $config}""").start()
        DTDAnalytics.initialize(RuntimeEnvironment.getApplication(), "key", stub.url)
        // Lets initialization and the requests it queues finish before the activity comes up.
        Queues.drain()
        foreground()
    }

    private fun foreground() {
        // setup runs the activity through create, start and resume, which puts the app in the
        // foreground for the SDK.
        activity = Robolectric.buildActivity(Activity::class.java).setup()
        Queues.drain()
    }

    private fun background() {
        // Pause then stop, without destroy, is how the tests leave the foreground.
        activity?.pause()?.stop()
        activity = null
        Queues.drain()
    }

    @After
    fun stop() {
        background()
        // A test that never calls start leaves stub uninitialized, so it is closed only when set.
        if (::stub.isInitialized) stub.close()
    }

    private fun waitFor(check: () -> Boolean) {
        // Polls every 100 ms for up to 10 s, for work driven by SDK timers that a drain alone does
        // not wait for.
        val end = System.currentTimeMillis() + 10_000
        while (!check() && System.currentTimeMillis() < end) Thread.sleep(100)
        // One last drain and a fresh check, so a missed deadline fails the assertion with the
        // check's latest state.
        Queues.drain()
        assertTrue(check())
    }

    /**
     * For getters that report through a callback: the callback stores the value, and after the
     * drain it is returned; null means the callback had not run by then.
     */
    private fun <T> answer(call: ((T) -> Unit) -> Unit): T? {
        var result: T? = null
        call { result = it }
        Queues.drain()
        return result
    }

    private fun sent(): Map<String, List<JSONObject>> {
        // Flushes the buffer instead of waiting for the count or timer triggers; each group holds
        // one event code across all kept packages, in arrival order.
        DTDAnalytics.sendBufferedEvents()
        Queues.drain()
        return stub.events().groupBy { it.getString("code") }
    }

    /**
     * Lowercase hex of SHA-256 over the UTF-8 bytes, two digits per byte; used to predict what the
     * account id getter returns.
     */
    private fun sha256(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    @Test
    fun everyEventKindReachesTheServer() {
        // The config sets currencyAccrualTimeout to 1, and the test ends by polling until a ca
        // event arrives instead of asserting at once.
        start("""{"currencyAccrualTimeout": 1}""")
        DTDAnalytics.startProgressionEvent("quest", DTDStartProgressionEventParameters(difficulty = 2))
        DTDAnalytics.customEvent("click", DTDCustomEventParameters().add("a", 1L))
        // Two gold accruals from shop, 5 + 10, are expected to arrive as one ca event with
        // bought.gold.shop equal to 15.
        DTDAnalytics.currencyAccrual("gold", 5, "shop", DTDAccrualType.Bought)
        DTDAnalytics.currencyAccrual("gold", 10, "shop", DTDAccrualType.Bought)
        DTDAnalytics.currentBalance(mapOf("gold" to 3L))
        DTDAnalytics.finishProgressionEvent("quest", DTDFinishProgressionEventParameters(spent = mapOf("gold" to 1L)))
        // Two identical payments with order id o1 are expected to give a single rp event, with its
        // currency code upper-cased from usd to USD.
        repeat(2) { DTDAnalytics.realCurrencyPayment("o1", 1.5, "usd") }
        DTDAnalytics.subscriptionPayment("s1", 2.0, "EUR")
        DTDAnalytics.adImpression("admob", 0.25, "USD")
        DTDAnalytics.referrer(mapOf(DTDReferralProperty.Source to "ads"))
        // Step 1 reported twice is expected to give a single tr event.
        repeat(2) { DTDAnalytics.tutorial(1) }
        DTDAnalytics.virtualCurrencyPayment("sword", "weapon", 1, mapOf("gold" to 7))
        DTDAnalytics.socialNetworkPost("net", "share")
        DTDAnalytics.eventByName("opened")
        DTDAnalytics.resourceChange(1, mapOf("wood" to 4L))
        DTDAnalytics.sendJsonEvents(listOf(JSONObject().put("k", "v")))
        // waitFor calls sent repeatedly, and every call flushes again; e is read only after the ca
        // event has been seen.
        waitFor { "ca" in sent() }
        val e = sent()
        // The custom event was sent while quest was started and not yet finished, so its
        // inProgress list is expected to hold quest.
        assertEquals(listOf("quest"), e.getValue("ce").single().getJSONArray("inProgress").let { listOf(it.getString(0)) })
        assertEquals(1, e.getValue("ce").single().getJSONObject("parameters").getInt("a"))
        assertEquals(15, e.getValue("ca").single().getJSONObject("bought").getJSONObject("gold").getInt("shop"))
        assertEquals(3, e.getValue("cb").single().getJSONObject("balance").getInt("gold"))
        assertEquals(2, e.getValue("ps").single().getInt("difficulty"))
        assertEquals(1, e.getValue("pe").single().getJSONObject("spent").getInt("gold"))
        assertEquals("USD", e.getValue("rp").single().getString("currencyCode"))
        assertEquals(2.0, e.getValue("sbs").single().getDouble("price"), 0.0)
        assertEquals(0.25, e.getValue("adrv").single().getDouble("revenue"), 0.0)
        assertEquals("ads", e.getValue("rf").single().getString("source"))
        assertEquals(1, e.getValue("tr").single().getInt("step"))
        assertEquals(7, e.getValue("vp").single().getJSONObject("resources").getInt("gold"))
        assertEquals("net", e.getValue("sn").single().getString("socialNetwork"))
        assertEquals("opened", e.getValue("ue").single().getString("name"))
        assertEquals(4, e.getValue("rc").single().getJSONObject("resources").getInt("wood"))
        assertEquals("v", e.getValue("js").single().getJSONObject("json").getString("k"))
    }

    @Test
    fun levelAndIdentifiers() {
        start()
        // The SDK is initialized here, so the callback has run by the drain and the value is not
        // null.
        val deviceId = answer(DTDAnalytics::getDeviceId)!!
        // Before a user id is set, the account id is expected to be the SHA-256 hex of the device
        // id; after setUserId, it is the hash of the user id.
        assertEquals(sha256(deviceId), answer(DTDAnalytics::getObfuscatedAccountId))
        DTDAnalytics.setCurrentLevel(5)
        assertEquals(5, answer(DTDAnalytics::getCurrentLevel))
        DTDAnalytics.setUserId("u1")
        assertEquals("u1", answer(DTDAnalytics::getUserId))
        assertEquals(sha256("u1"), answer(DTDAnalytics::getObfuscatedAccountId))
        DTDAnalytics.replaceUserId("u1", "u2")
        assertEquals("u2", answer(DTDAnalytics::getUserId))
        // BackendStub numbers devices from 1 in the order /user first sees them, so a fresh server
        // gives the sdk user id 1.
        assertEquals("1", answer(DTDAnalytics::getSdkUserId))
        // The listener is wrapped so answer can hand it the callback; it is expected to receive
        // the same id, as a Long.
        assertEquals(1L, answer<Long> { got -> DTDAnalytics.setIdentifiersListener { got(it) } })
        assertEquals(true, answer(DTDAnalytics::isActive))
        val e = sent()
        assertEquals(5, e.getValue("lu").single().getInt("level"))
        // One ui event comes from setUserId and one from replaceUserId, and the second carries u1
        // as previousUserId.
        assertEquals(listOf("u1", "u2"), e.getValue("ui").map { it.getString("userId") })
        assertEquals("u1", e.getValue("ui")[1].getString("previousUserId"))
        // BackendStub decodes the Base64 DeviceId header, so the raw device id can be compared
        // with the getter's value.
        assertEquals(deviceId, stub.packages().last().getString("deviceId"))
    }

    @Test
    fun trackingAvailabilityIsKeptAcrossStarts() {
        start()
        DTDAnalytics.setTrackingAvailability(false)
        // Sent while tracking is off, before the restart.
        DTDAnalytics.customEvent("off")
        Queues.drain()
        background()
        // Initializes again in the same process after going to the background; the tracking
        // setting is expected to survive.
        DTDAnalytics.initialize(RuntimeEnvironment.getApplication(), "key", stub.url)
        Queues.drain()
        foreground()
        assertEquals(false, answer(DTDAnalytics::isTrackingAvailable))
        DTDAnalytics.customEvent("off")
        DTDAnalytics.setTrackingAvailability(true)
        DTDAnalytics.customEvent("on")
        // Only on reaches the server: both off events, the one before the restart and the one
        // after it, are expected to be dropped.
        assertEquals(listOf("on"), sent().getValue("ce").map { it.getString("name") })
    }

    @Test
    fun sessionsFollowForegroundAndBackground() {
        // A session timeout of 2 is set, and the sleep below lasts 2.5 s, longer than that.
        start("""{"sessionTimeout": 2}""")
        DTDAnalytics.customEvent("a")
        background()
        // Going to the background is expected to send the buffer without an explicit flush:
        // exactly the one event.
        assertEquals(1, stub.events().size)
        assertEquals(false, answer(DTDAnalytics::isActive))
        foreground()
        DTDAnalytics.customEvent("b")
        background()
        // The quick return before b keeps the first session, so a and b share a session id; this
        // longer pause should make c start a newer, larger one.
        Thread.sleep(2500)
        foreground()
        DTDAnalytics.customEvent("c")
        val sessions = sent().getValue("ce").map { it.getLong("sessionId") }
        assertEquals(sessions[0], sessions[1])
        assertTrue(sessions[2] > sessions[1])
    }

    @Test
    fun rejectedOrExcludedEventsAreNotSent() {
        // Custom events named hidden are excluded, and ue has an empty list; no ue event is
        // expected to arrive at all.
        start("""{"exclude": {"ce": ["hidden"], "ue": []}}""")
        // An empty custom event name and an empty social network name are both expected to be
        // refused, so only shown remains.
        DTDAnalytics.customEvent("")
        DTDAnalytics.customEvent("hidden")
        DTDAnalytics.eventByName("any")
        DTDAnalytics.socialNetworkPost("", "why")
        DTDAnalytics.customEvent("shown")
        assertEquals(listOf("ce"), sent().keys.toList())
        assertEquals("shown", stub.events().single().getString("name"))
    }

    @Test
    fun failedReportIsKeptAndSentOnce() {
        start()
        // While status is set, every path answers 500 with no body, so /report keeps nothing.
        stub.status = 500
        DTDAnalytics.customEvent("a")
        sent()
        assertEquals(0, stub.packages().size)
        stub.status = null
        sent()
        sent()
        assertEquals(1, stub.packages().size)
        // BackendStub records a request before it checks status, so both the failed attempt and
        // the resend count here, yet only one package is kept: the report was held and sent once
        // more, and the third flush found nothing new.
        assertEquals(2, stub.requests("/report").size)
    }

    @Test
    fun sendsAtTheEventsCountAndOnTheTimer() {
        // A send is triggered once 2 events are buffered, or by a timer of 2.
        start("""{"countForRequest": 2, "timeForRequest": 2}""")
        DTDAnalytics.customEvent("a")
        DTDAnalytics.customEvent("b")
        DTDAnalytics.customEvent("c")
        Queues.drain()
        // a and b go out on the count without a flush; c stays buffered until the timer fires,
        // which waitFor polls for.
        assertEquals(2, stub.events().size)
        waitFor { stub.events().size == 3 }
    }

    @Test
    fun theTimerStartsAgainWhenTrackingIsTurnedOn() {
        start("""{"timeForRequest": 2}""")
        // Tracking stays off for longer than timeForRequest; after it is turned on again, the
        // event is expected to go out on the timer alone, with no flush.
        DTDAnalytics.setTrackingAvailability(false)
        Thread.sleep(2500)
        DTDAnalytics.setTrackingAvailability(true)
        DTDAnalytics.customEvent("on")
        waitFor { stub.events().size == 1 }
    }

    @Test
    fun userIdsAreAskedAgainAfterARetryAnswer() {
        // This server has no config key, and retryAfter makes /user answer 429 with Retry-After 1,
        // so the SDK has no sdk user id yet and reports an empty string.
        stub = BackendStub("{}").start().apply { retryAfter = 1 }
        DTDAnalytics.initialize(RuntimeEnvironment.getApplication(), "key", stub.url)
        Queues.drain()
        assertEquals("", answer(DTDAnalytics::getSdkUserId))
        stub.retryAfter = null
        // Once retryAfter is cleared, the next /user request gets id 1; waitFor polls the getter
        // until then.
        waitFor { answer(DTDAnalytics::getSdkUserId) == "1" }
    }

    @Test
    fun eventControllerHoldsReportsAndFreezesAnEvent() {
        start()
        // Reaches past the facade to the core's event controller; each call runs on the incoming
        // queue, so it is ordered with the facade's own work that Queues.drain waits on.
        val core = Core.analyticsProxy.sink as AnalyticsCore
        QueueManager.runIncoming {
            core.stopReportSending()
            // The provider freezes every event it is handed, so frozen is held back.
            core.setEventProvider { core.freezeEvent(it) }
        }
        DTDAnalytics.customEvent("frozen")
        QueueManager.runIncoming { core.setEventProvider(null) }
        DTDAnalytics.customEvent("held")
        // Sending is stopped, so neither event has reached the server.
        assertEquals(0, sent().size)
        QueueManager.runIncoming {
            core.setExperimentMarker(ExperimentMarker(7, "A"))
            // The marker is set before the release, so the single package is expected to carry
            // experiment group A. The frozen event is expected to arrive after held.
            core.clearFreezedEvent()
            core.startReportSending()
        }
        assertEquals(listOf("held", "frozen"), sent().getValue("ce").map { it.getString("name") })
        assertEquals("A", stub.packages().single().getJSONObject("experiment").getString("group"))
    }

    @Test
    fun callsBeforeInitializeLogAndAnswerEmpty() {
        // Clears the sink and A/B module on Core, which an earlier initialize may have set, so the
        // facade acts as if it was never initialized.
        Core.analyticsProxy.sink = null
        Core.abTestModule = null
        DTDAnalytics.customEvent("a")
        // Each getter is expected to answer a default through its callback: 0, empty strings,
        // false and an empty map.
        assertEquals(0, answer(DTDAnalytics::getCurrentLevel))
        assertEquals("", answer(DTDAnalytics::getDeviceId))
        assertEquals("", answer(DTDAnalytics::getSdkUserId))
        assertEquals("", answer(DTDAnalytics::getUserId))
        assertEquals("", answer(DTDAnalytics::getObfuscatedAccountId))
        assertEquals(false, answer(DTDAnalytics::isActive))
        assertEquals(emptyMap<String, Any>(), answer(DTDAnalytics::getCurrentConfig))
        val logs = ShadowLog.getLogsForTag("AnalyticsSDK").map { it.msg }
        // Each listed method is expected to log, under the AnalyticsSDK tag, a message that names
        // the method and says the SDK is not initialized.
        for (method in listOf("customEvent", "getSdkUserId", "isActive", "getCurrentConfig")) {
            assertTrue(method, logs.any { it.contains("In the $method method") && it.contains("not initialized") })
        }
    }
}
