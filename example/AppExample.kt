// The example: the part an app plays, run under Robolectric against the server stand-in of
// stubs/server. It is not a test: it asserts nothing and prints what the server received and what
// the callbacks answered. Run it with: mvn -B -q -Pexample test
import android.app.Activity
import app.values.PeopleValue
import com.devtodev.analytics.external.abtest.DTDRemoteConfigChangeResult
import com.devtodev.analytics.external.abtest.DTDRemoteConfigListener
import com.devtodev.analytics.external.abtest.DTDRemoteConfigReceiveResult
import com.devtodev.analytics.external.analytics.DTDAnalytics
import com.devtodev.analytics.external.analytics.DTDCustomEventParameters
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import server.BackendStub
import testutil.Queues
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class AppExample {
    /** The project's settings on the server: the SDK configuration and one experiment on the shop screen. */
    private val settings = """{"config": {"countForRequest": 100},
        "abtests": {"version": 1, "userProperties": {"country": "DE"}, "experiments": [{"id": 7, "active": true,
          "groups": {"A": {"button": "red"}, "B": {"button": "green"}},
          "conditions": {"audience": [{"field": "level", "op": ">=", "value": 1}], "trigger": {"code": "ce", "name": "shop_opened"}}}]}}"""

    private fun answer(text: String) = println("callback: $text")

    @Test
    fun run() = BackendStub(settings).start().use { server ->
        DTDAnalytics.initialize(RuntimeEnvironment.getApplication(), "example-app-key", server.url)
        DTDAnalytics.setRemoteConfigListener(object : DTDRemoteConfigListener {
            override fun onReceived(result: DTDRemoteConfigReceiveResult) = answer("remote config received: $result")
            override fun onPrepareToChange() = answer("remote config about to change")
            override fun onChanged(result: DTDRemoteConfigChangeResult, error: Exception?) = answer("remote config changed: $result")
        })
        DTDAnalytics.setIdentifiersListener { answer("devtodevId $it") }
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        Queues.drain()

        DTDAnalytics.customEvent("shop_opened", DTDCustomEventParameters().add("source", "menu"))
        Thread.sleep(1000)
        Queues.drain()
        DTDAnalytics.getCurrentConfig { answer("current config $it") }
        DTDAnalytics.activateInvolvedExperiment()
        DTDAnalytics.realCurrencyPayment("order-1", 4.99, "USD", "gems pack")
        DTDAnalytics.setCurrentLevel(2)
        DTDAnalytics.setUserValue("name", PeopleValue.StringValue("Ann"))
        DTDAnalytics.pushToken("push-token", true)

        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
        val signature = Signature.getInstance("SHA256withRSA").run {
            initSign(keys.private); update("receipt-1".toByteArray()); Base64.getEncoder().encodeToString(sign())
        }
        DTDAnalytics.verifyPayment("receipt-1", signature, Base64.getEncoder().encodeToString(keys.public.encoded)) {
            answer("receipt ${it.receiptStatus}")
        }
        Queues.drain()

        activity.pause().stop()
        Queues.drain()
        server.packages().forEachIndexed { index, pack ->
            val events = pack.getJSONArray("events")
            println("server: package ${index + 1}, experiment ${pack.optJSONObject("experiment")}, events:")
            for (i in 0 until events.length()) println("  ${events.getJSONObject(i)}")
        }
    }
}
