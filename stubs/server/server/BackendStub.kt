// Stand-in for the SDK's analytics server (the real one can't be had here): a small HTTP server
// on 127.0.0.1 that does the server's work in memory from what it is sent and from the project
// settings it is started with, and lets a test read what it received.
package server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.TreeMap

/**
 * The server stand-in, started with the project settings JSON:
 * `{"config": {ConfigEntry JSON}, "abtests": {"version": L, "userProperties": {...}, "experiments": [...]}}`.
 */
class BackendStub(settings: String) : AutoCloseable {
    private val settings = JSONObject(settings)
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** While set, /user answers 429 with this Retry-After (seconds). */
    @Volatile
    var retryAfter: Long? = null

    /** While set, every path answers this code with no body. */
    @Volatile
    var status: Int? = null

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    /** A device seen by /user: its id, when it was created and the app version it came with. */
    private class Device(val devtodevId: Long, val created: Long, val firstVersion: String)

    /** An answer: code, JSON body (none for null) and the Retry-After seconds. */
    private class Reply(val code: Int, val body: Any? = null, val retryAfter: Long? = null)

    private val devices = mutableMapOf<String, Device>()
    private val received = mutableListOf<Triple<String, Map<String, String>, String>>()
    private val kept = LinkedHashMap<String, Pair<String, JSONObject>>()

    init {
        server.createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
    }

    fun start(): BackendStub = apply { server.start() }

    /** Report packages kept, once per uuid, in the order they came. */
    @Synchronized
    fun packages(): List<JSONObject> = kept.values.map { it.second }

    /** The events of all kept packages, in order. */
    fun events(): List<JSONObject> = packages().flatMap { events(it) }

    /** Decoded headers (names in any case) and body of each request to [path]. */
    @Synchronized
    fun requests(path: String): List<Pair<Map<String, String>, String>> =
        received.filter { it.first == path }.map { it.second to it.third }

    override fun close() = server.stop(0)

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val headers = TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER)
        exchange.requestHeaders.forEach { (name, values) -> headers[name] = values.first() }
        ENCODED.forEach { name -> headers[name]?.let { headers[name] = String(Base64.getMimeDecoder().decode(it)) } }
        val body = exchange.requestBody.readBytes().decodeToString()
        received += Triple(path, headers, body)
        val reply = status?.let { Reply(it) } ?: answer(path, headers, JSONObject(body))
        reply.retryAfter?.let { exchange.responseHeaders.add("Retry-After", it.toString()) }
        val bytes = reply.body?.toString()?.toByteArray()
        exchange.sendResponseHeaders(reply.code, bytes?.size?.toLong() ?: -1)
        bytes?.let { exchange.responseBody.write(it) }
    }

    private fun answer(path: String, headers: Map<String, String>, body: JSONObject): Reply = when (path) {
        "/config" -> Reply(200, settings.optJSONObject("config") ?: JSONObject())
        "/user" -> retryAfter?.let { Reply(429, retryAfter = it) } ?: Reply(200, user(headers.getValue("DeviceId"), body))
        "/abtests" -> Reply(200, JSONObject()
            .put("version", abtests.optLong("version"))
            .put("userProperties", abtests.optJSONObject("userProperties") ?: JSONObject())
            .put("experiments", abtests.optJSONArray("experiments") ?: JSONArray()))
        "/abtests/offer" -> Reply(200, JSONObject().put("experiments", JSONArray(asked(body).mapNotNull { id ->
            experiment(id)?.takeIf(::runs)?.let { JSONObject().put("id", id).put("group", group(headers.getValue("DeviceId"), id, it)) }
        })))
        "/abtests/state" -> Reply(200, JSONObject().put("inactive", JSONArray(asked(body).filter { experiment(it)?.let(::runs) != true })))
        "/verify" -> Reply(200, verify(body))
        "/report" -> {
            kept.putIfAbsent(headers.getValue("Uuid"), headers.getValue("DeviceId") to body)
            Reply(200)
        }
        else -> Reply(404)
    }

    /** The device's ids and user data; payments come from the rp and sbs events of its reports. */
    private fun user(deviceId: String, body: JSONObject): JSONObject {
        val isNewUser = deviceId !in devices
        val device = devices.getOrPut(deviceId) {
            Device(devices.size + 1L, System.currentTimeMillis(), body.optString("appVersion"))
        }
        val events = kept.values.filter { it.first == deviceId }.flatMap { events(it.second) }
        val payments = events.filter { it.optString("code") == "rp" }
        val subscriptions = events.filter { it.optString("code") == "sbs" }
        return JSONObject()
            .put("devtodevId", device.devtodevId)
            .put("devtodevIdTimestamp", device.created)
            .put("userData", JSONObject()
                .put("created", device.created)
                .put("isNewUser", isNewUser)
                .put("firstVersion", device.firstVersion)
                .put("paymentsCount", payments.size)
                .put("paymentsSum", payments.sumOf { it.getDouble("price") })
                .put("subscriptionPaymentsCount", subscriptions.size)
                .put("subscriptionPaymentsSum", subscriptions.sumOf { it.getDouble("price") }))
    }

    /** Checks the receipt's SHA256withRSA signature (Base64) with the public key (Base64 X.509). */
    private fun verify(body: JSONObject): JSONObject {
        val checked = runCatching {
            val key = KeyFactory.getInstance("RSA")
                .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(body.getString("publicKey"))))
            Signature.getInstance("SHA256withRSA").run {
                initVerify(key)
                update(body.getString("receipt").toByteArray())
                verify(Base64.getDecoder().decode(body.getString("signature")))
            }
        }
        val valid = checked.getOrDefault(false)
        return JSONObject()
            .put("status", if (valid) "valid" else "notValid")
            .put("result", checked.exceptionOrNull()?.toString() ?: if (valid) "signature matches" else "signature does not match")
    }

    private val abtests get() = settings.optJSONObject("abtests") ?: JSONObject()

    private fun experiment(id: Long): JSONObject? {
        val all = abtests.optJSONArray("experiments") ?: return null
        return (0 until all.length()).map { all.getJSONObject(it) }.firstOrNull { it.getLong("id") == id }
    }

    /** Whether the experiment is active and not past its completionDate. */
    private fun runs(experiment: JSONObject) = experiment.optBoolean("active") &&
        (experiment.isNull("completionDate") || experiment.getLong("completionDate") > System.currentTimeMillis())

    /** The device's group in the experiment: stable, chosen by a hash over the sorted group names. */
    private fun group(deviceId: String, id: Long, experiment: JSONObject): String {
        val groups = experiment.getJSONObject("groups").keys().asSequence().sorted().toList()
        return groups[Math.floorMod("$deviceId/$id".hashCode(), groups.size)]
    }

    private fun asked(body: JSONObject): List<Long> =
        body.getJSONArray("experiments").let { ids -> List(ids.length()) { ids.getLong(it) } }

    private fun events(pack: JSONObject): List<JSONObject> =
        pack.optJSONArray("events")?.let { all -> List(all.length()) { all.getJSONObject(it) } } ?: emptyList()

    private companion object {
        val ENCODED = listOf("DeviceId", "PreviousDeviceId", "UserId", "PreviousUserId")
    }
}
