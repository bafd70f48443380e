/*
 * Runs HttpBackend against a local BackendStub and checks how it maps each server answer or
 * failure to a result type. The settings hold one active experiment with groups A and B, one
 * inactive experiment and one with completionDate 1. The report holds two rp purchases and one
 * sbs. callsMapAnswers goes in order through config, user data, reports, A/B-test settings and
 * offers, because the second user-data call depends on the report sent before it.
 */
package backend

import com.devtodev.analytics.external.anticheat.DTDReceiptStatus
import com.devtodev.analytics.internal.backend.BackendConfig
import com.devtodev.analytics.internal.backend.Identifiers
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.BackendStub
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class HttpBackendTest {
    private val settings = """{"config": {"eventParamsCount": 7}, "abtests": {"version": 3, "userProperties": {"country": "DE"},
        "experiments": [{"id": 1, "active": true, "groups": {"A": {"c": 1}, "B": {"c": 2}}},
            {"id": 2, "active": false, "groups": {"A": {}}}, {"id": 3, "active": true, "completionDate": 1, "groups": {"A": {}}}]}}"""

    private fun message(data: String = "{}") = BackendMessage(data, Identifiers("dev-1", userId = "u1"))

    private val report = """{"uuid": "r1", "deviceId": "dev-1", "events": [
        {"code": "rp", "timestamp": 1, "price": 2.5}, {"code": "rp", "timestamp": 2, "price": 1.5}, {"code": "sbs", "timestamp": 3, "price": 4.0}]}"""

    @Test
    fun callsMapAnswers() = BackendStub(settings).start().use { stub ->
        val backend = HttpBackend(stub.url, "key")
        assertEquals(7, backend.getConfig("config", message()).configuration!!.eventParamsCount)

        val first = backend.getUserDataResponse("user", message("""{"appVersion": "1.0", "versionCode": 1}""")) as SummaryBackendData
        assertEquals(true, first.userData.isNewUser)
        assertEquals("1.0", first.userData.firstVersion)
        assertEquals(0L, first.userData.paymentsCount)
        val headers = stub.requests("/user")[0].first
        // Each request carries the device id, user id and app key as headers.
        assertEquals(listOf("dev-1", "u1", "key"), listOf(headers["DeviceId"], headers["UserId"], headers["AppKey"]))

        assertSame(BackendOutcome.EmptyOutcome, backend.sendReport("report", message(report), "r1"))
        // Sending the same uuid twice still answers empty each time, yet the server keeps one
        // package with its three events.
        assertSame(BackendOutcome.EmptyOutcome, backend.sendReport("report", message(report), "r1"))
        assertEquals(1, stub.packages().size)
        assertEquals(3, stub.events().size)
        val again = backend.getUserDataResponse("user", message("""{"appVersion": "2.0", "versionCode": 2}""")) as SummaryBackendData
        assertEquals(first.userIdentifications, again.userIdentifications)
        // The user is no longer new and keeps first version 1.0, and the counts and sums match the
        // report: two rp at 2.5 + 1.5 = 4.0 and one sbs at 4.0.
        assertEquals(UserData(first.userData.created, false, "1.0", null, 2, 4.0, 1, 4.0), again.userData)

        val batch = backend.getAbTestConfig("abtests", message()) as Batch
        // The batch timestamp is the settings' version, 3.
        assertEquals(3L, batch.timestamp)
        assertEquals("DE", batch.source!!.country)
        // All three experiments are kept here, including the inactive one and the one that has
        // ended.
        assertEquals(listOf(1L, 2L, 3L), batch.items.map { it.id })
        assertEquals(setOf("A", "B"), JSONObject(batch.items[0].parameters).keys().asSequence().toSet())
        assertEquals(1L, batch.items[2].completionDate)

        val ask = message("""{"experiments": [1, 2, 3, 9]}""")
        val offer = (backend.getOffers("offer", ask) as InvolvedExperimentsResult).experiments
        // Of ids 1, 2, 3 and 9, only the active, unended and known experiment 1 is offered, in
        // either group; asking again gives the same group.
        assertEquals(listOf(1L), offer.map { it.id })
        assertTrue(offer[0].group in setOf("A", "B"))
        assertEquals(offer, (backend.getOffers("offer", ask) as InvolvedExperimentsResult).experiments)
        // The state request lists the other three ids as inactive, including the unknown 9.
        assertEquals(listOf(2L, 3L, 9L), backend.getExperiments("state", ask).inactive)
    }

    @Test
    fun errorResults() {
        val stub = BackendStub("""{"abtests": {"version": 1, "userProperties": {}, "experiments": [{"id": 1}]}}""").start()
        val backend = HttpBackend(stub.url, "key")
        // An experiment with only an id makes the whole settings call fail.
        assertSame(FailedState.instance, backend.getAbTestConfig("abtests", message()))
        stub.retryAfter = 30
        assertEquals(BackendUserDataRetry(30), backend.getUserDataResponse("user", message()))
        stub.status = 401
        assertSame(BackendUnauthorized, backend.getUserDataResponse("user", message()))
        stub.status = 204
        assertSame(BackendNoData, backend.getUserDataResponse("user", message()))
        stub.status = 500
        // Any other error status keeps its code, 500 here, with an empty text.
        assertEquals(BackendUserDataError(500, ""), backend.getUserDataResponse("user", message()))
        assertSame(BackendOutcome.NoResponseOutcome, backend.sendReport("report", message(), "r1"))
        // A failed offer call leaves the offer state idle rather than failed.
        assertSame(IdleState.instance, backend.getOffers("offer", message()))

        stub.close()
        // With the server gone, every call returns its own offline or empty result instead of
        // throwing.
        assertSame(BackendOffline, backend.getUserDataResponse("user", message()))
        assertEquals(BackendConfig(null), backend.getConfig("config", message()))
        assertSame(FailedState.instance, backend.getAbTestConfig("abtests", message()))
        assertSame(IdleState.instance, backend.getOffers("offer", message()))
        assertSame(BackendOutcome.NoResponseOutcome, backend.sendReport("report", message(), "r1"))
        assertEquals(DTDReceiptStatus.ReceiptServerError, backend.verifyReceipt("verify", message()).receiptStatus)
    }

    @Test
    fun verifiesReceiptSignature() = BackendStub("{}").start().use { stub ->
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
        val encode = Base64.getEncoder()::encodeToString
        fun sign(text: String) = Signature.getInstance("SHA256withRSA").run {
            initSign(keys.private); update(text.toByteArray()); encode(sign())
        }
        fun verify(signature: String) = HttpBackend(stub.url, "key").verifyReceipt("verify", message(JSONObject()
            .put("receipt", "order-1").put("signature", signature).put("publicKey", encode(keys.public.encoded)).toString()))
        assertEquals(DTDReceiptStatus.ReceiptValid, verify(sign("order-1")).receiptStatus)
        // A signature over the receipt text itself is valid; a signature over other text is not.
        assertEquals(DTDReceiptStatus.ReceiptNotValid, verify(sign("order-2")).receiptStatus)
    }
}
