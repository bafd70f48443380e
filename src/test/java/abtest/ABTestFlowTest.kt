/*
 * Runs the remote-config and A/B-test flow end to end under Robolectric, against a local
 * BackendStub whose settings each test builds with exp and stub. Every listener callback becomes a
 * string in calls, so tests assert the exact callback order. start restarts the SDK through
 * background and foreground. Queues.drain follows each SDK call before anything is checked, and
 * waitFor polls only for results that come after a delay.
 */
package abtest

import android.app.Activity
import app.values.PeopleValue
import com.devtodev.analytics.external.abtest.DTDRemoteConfigChangeResult
import com.devtodev.analytics.external.abtest.DTDRemoteConfigListener
import com.devtodev.analytics.external.abtest.DTDRemoteConfigReceiveResult
import com.devtodev.analytics.external.analytics.DTDAnalytics
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import server.BackendStub
import testutil.Queues
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class ABTestFlowTest {
    private val stubs = mutableListOf<BackendStub>()
    private var activity: ActivityController<Activity>? = null
    /**
     * Synchronized because waitFor reads it while polling and callbacks may add to it meanwhile.
     */
    private val calls = Collections.synchronizedList(mutableListOf<String>())
    /**
     * Results print as Success or Failure, so entries read like "received Success" or "changed
     * Failure".
     */
    private val listener = object : DTDRemoteConfigListener {
        override fun onReceived(result: DTDRemoteConfigReceiveResult) { calls += "received $result" }
        override fun onPrepareToChange() { calls += "prepare" }
        override fun onChanged(result: DTDRemoteConfigChangeResult, error: Exception?) { calls += "changed $result" }
    }

    /** One experiment with group A {"color": "red"}; [rules] its audience, [trigger] the custom event's name. */
    private fun exp(id: Int, rules: String = "[]", trigger: String? = "level_up", end: Long? = null) =
        """{"id": $id, "active": true, "completionDate": $end, "groups": {"A": {"color": "red"}},
           "conditions": {"audience": $rules${trigger?.let { """, "trigger": {"code": "ce", "name": "$it"}""" } ?: ""}}}"""

    /** A server with [experiments] and [config]. */
    private fun stub(vararg experiments: String, config: String = "{}") = BackendStub("""{"config": $config, "abtests":
        {"version": 1, "userProperties": {"country": "DE"}, "experiments": [${experiments.joinToString()}]}}""").start().also { stubs += it }

    /** (Re)starts the SDK against [stub]: the app goes to the background, initializes and comes back. */
    private fun start(stub: BackendStub): BackendStub {
        // Pausing and stopping a running activity first sends the app to the background, so a
        // second start is a real restart.
        activity?.pause()?.stop()
        initialize(stub)
        activity = Robolectric.buildActivity(Activity::class.java).setup()
        Queues.drain()
        return stub
    }

    private fun initialize(stub: BackendStub) {
        DTDAnalytics.initialize(RuntimeEnvironment.getApplication(), "key", stub.url)
        DTDAnalytics.setRemoteConfigListener(listener)
        Queues.drain()
    }

    @After
    fun stop() {
        activity?.pause()?.stop()
        Queues.drain()
        stubs.forEach { it.close() }
    }

    private fun event(name: String) = DTDAnalytics.customEvent(name).also { Queues.drain() }

    private fun config(): Map<String, Any>? {
        var result: Map<String, Any>? = null
        DTDAnalytics.getCurrentConfig { result = it }
        Queues.drain()
        return result
    }

    private fun waitFor(call: String) {
        // Waits up to 10 s in 100 ms steps, drains once more, then fails with the whole call list
        // as its message.
        val end = System.currentTimeMillis() + 10_000
        while (call !in calls && System.currentTimeMillis() < end) Thread.sleep(100)
        Queues.drain()
        assertTrue(calls.toString(), call in calls)
    }

    private fun offers(stub: BackendStub) = stub.requests("/abtests/offer").map { JSONObject(it.second).getJSONArray("experiments").toString() }

    private fun sent(stub: BackendStub): Map<String, JSONObject?> {
        DTDAnalytics.sendBufferedEvents()
        Queues.drain()
        // Maps each custom event's name to the experiment object of the package it came in, or
        // null; a name sent twice keeps the last package.
        return stub.packages().flatMap { p -> List(p.getJSONArray("events").length()) { p.getJSONArray("events").getJSONObject(it) to p.optJSONObject("experiment") } }
            .filter { it.first.getString("code") == "ce" }.associate { it.first.getString("name") to it.second }
    }

    @Test
    fun configReceivedOrTimedOut() {
        // The first start must succeed; then, with the server answering 500, a second initialize
        // only has to end in Failure within waitFor's 10 s.
        val stub = start(stub(config = """{"configHoldUpTime": 0.5}"""))
        assertEquals(listOf("received Success"), calls)
        stub.status = 500
        initialize(stub)
        waitFor("received Failure")
    }

    @Test
    fun triggerOffersGroupThenActivateAndReset() {
        val stub = start(stub(exp(1, """[{"field": "level", "op": ">=", "value": 1}]""")))
        event("other")
        event("level_up")
        event("meanwhile")
        assertEquals(listOf("received Success", "prepare", "changed Success"), calls)
        assertEquals(mapOf("color" to "red"), config())
        // Only the event sent before the trigger arrives; level_up and meanwhile are held back
        // until activation.
        assertEquals(setOf("other"), sent(stub).keys)
        DTDAnalytics.activateInvolvedExperiment()
        val marked = sent(stub)
        // After activation the held events go out, and the event fired after the trigger carries
        // the experiment's id and group.
        assertEquals("""{"id":1,"group":"A"}""", marked.getValue("meanwhile").toString())
        assertEquals(setOf("other", "level_up", "meanwhile"), marked.keys)
        DTDAnalytics.resetConfiguration()
        event("level_up")
        assertEquals(emptyMap<String, Any>(), config())
        // After the reset, level_up leaves the config empty and starts no new offer: there are
        // still three callbacks.
        assertEquals(3, calls.size)
    }

    @Test
    fun refusedOfferFailsAndIsNotAskedAgain() {
        val end = System.currentTimeMillis() + 3000
        val stub = start(stub(exp(1, end = end)))
        // Sleeps until 100 ms past the completion date, so the offer is asked for an experiment
        // that has ended.
        Thread.sleep(end - System.currentTimeMillis() + 100)
        event("level_up")
        event("level_up")
        assertEquals(listOf("received Success", "prepare", "changed Failure"), calls)
        // The second level_up starts nothing new: one offer request and one Failure in all.
        assertEquals(1, offers(stub).size)
    }

    @Test
    fun offerNotReceivedInTimeFailsAndResets() {
        val stub = start(stub(exp(1), config = """{"activationHoldUpTime": 1}"""))
        stub.status = 500
        event("level_up")
        // With activationHoldUpTime 1 and the server failing, the change fails after a delay, so
        // waitFor is used.
        waitFor("changed Failure")
        stub.status = null
        assertTrue("level_up" in sent(stub))
    }

    @Test
    fun backgroundWhileOfferPendingFails() {
        val stub = start(stub(exp(1)))
        stub.status = 500
        event("level_up")
        // Going to the background while the offer is pending ends it in Failure without any wait.
        activity!!.pause().stop()
        activity = null
        Queues.drain()
        assertEquals(listOf("received Success", "prepare", "changed Failure"), calls)
    }

    @Test
    fun activationBegunAgainAtNextStart() {
        val stub = start(stub(exp(1)))
        event("level_up")
        DTDAnalytics.activateInvolvedExperiment()
        start(stub)
        // The next start offers the same experiment again, and a second full received, prepare,
        // changed sequence follows the first three callbacks.
        assertEquals(listOf("received Success", "prepare", "changed Success"), calls.drop(3))
        assertEquals(mapOf("color" to "red"), config())
        DTDAnalytics.activateInvolvedExperiment()
        event("again")
        assertEquals("""{"id":1,"group":"A"}""", sent(stub).getValue("again").toString())
    }

    @Test
    fun expiredAndInactiveExperimentsRemoved() {
        val end = System.currentTimeMillis() + 3000
        start(stub(exp(1), exp(2, end = end)))
        Thread.sleep(end - System.currentTimeMillis() + 100)
        val next = start(stub())
        event("level_up")
        // Experiment 2 passed its completion date before the restart, so the state request asks
        // only about experiment 1.
        assertEquals("""{"experiments":[1]}""", next.requests("/abtests/state").single().second)
        assertEquals(listOf("received Success", "received Success"), calls)
    }

    @Test
    fun levelAndPeopleCardRefreshAudience() {
        val stub = start(stub(exp(1, """[{"field": "level", "op": ">=", "value": 3}]""", null),
            exp(2, """[{"field": "vip", "op": "==", "value": true}]""", null)))
        // Neither experiment has a trigger, so reaching level 3 puts experiment 1 in the audience
        // and its offer follows at once.
        DTDAnalytics.setCurrentLevel(3)
        Queues.drain()
        DTDAnalytics.resetConfiguration()
        DTDAnalytics.setUserValue("vip", PeopleValue.BooleanValue(true))
        Queues.drain()
        // Each audience change produced its own offer request, one for each matching experiment.
        assertEquals(listOf("[1]", "[2]"), offers(stub))
    }

    @Test
    fun audienceRuleKinds() {
        val rules = listOf("level == 1", "level != 1", "level > 0", "level >= 2", "level < 2", "level <= 0",
            "country in [\"FR\", \"DE\"]", "country == \"US\"", "screenInches > 0", "language in []")
        val stub = start(stub(*rules.mapIndexed { i, rule ->
            val (field, op, value) = rule.split(" ", limit = 3)
            exp(i + 1, """[{"field": "$field", "op": "$op", "value": $value}]""", null)
        }.toTypedArray()))
        // All matches go in one request: level == 1, level > 0, level < 2, the user's DE in the
        // list and a positive screen size; an empty in-list matches nothing.
        assertEquals(listOf("[1,3,5,7,9]"), offers(stub))
    }
}
