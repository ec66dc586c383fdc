// Stand-in for a Home Assistant server (outside the app, not available here): the part of its REST
// API that the app calls, on this machine's loopback. GET /api/states and GET /api/states/<entity_id>
// answer from the states it holds (401 without the right Bearer token, 404 for an unknown entity);
// a run sets states as Home Assistant takes them (POST /api/states/<entity_id> with
// {"state": ..., "attributes": {...}}) or loads them from a JSON file of that list.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class HomeAssistantStandIn(private val token: String) : AutoCloseable {
    private val states = ConcurrentHashMap<String, JSONObject>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/api/") { exchange -> exchange.use { handle(it) } }
        start()
    }

    /** The base URL the app's settings point at. */
    val baseUrl: String get() = "http://${server.address.hostString}:${server.address.port}"

    /** Sets an entity the way Home Assistant does on POST /api/states/<entity_id>. */
    fun post(entityId: String, state: String, attributes: Map<String, Any?> = emptyMap()): Int {
        val conn = URI("$baseUrl/api/states/$entityId").toURL().openConnection() as java.net.HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Authorization", "Bearer $token")
        conn.outputStream.use { it.write(JSONObject().put("state", state).put("attributes", JSONObject(attributes)).toString().toByteArray()) }
        return conn.responseCode.also { conn.disconnect() }
    }

    /** Loads a JSON list of states (entity_id, state, attributes), as GET /api/states returns it. */
    fun load(file: File) {
        val list = JSONArray(file.readText())
        for (i in 0 until list.length()) list.getJSONObject(i).let { put(it.getString("entity_id"), it) }
    }

    private fun put(entityId: String, body: JSONObject): Boolean {
        val now = Instant.now().toString()
        val old = states[entityId]
        states[entityId] = JSONObject()
            .put("entity_id", entityId)
            .put("state", body.optString("state"))
            .put("attributes", body.optJSONObject("attributes") ?: JSONObject())
            .put("last_changed", if (old?.optString("state") == body.optString("state")) old.optString("last_changed") else now)
            .put("last_updated", now)
        return old == null
    }

    private fun handle(exchange: HttpExchange) {
        if (exchange.requestHeaders.getFirst("Authorization") != "Bearer $token") {
            return exchange.reply(401, JSONObject().put("message", "401: Unauthorized"))
        }
        val path = exchange.requestURI.path
        when {
            path == "/api/states" && exchange.requestMethod == "GET" ->
                exchange.reply(200, JSONArray(states.values.sortedBy { it.getString("entity_id") }))
            path.startsWith("/api/states/") -> {
                val id = path.removePrefix("/api/states/")
                when (exchange.requestMethod) {
                    "GET" -> states[id]?.let { exchange.reply(200, it) }
                        ?: exchange.reply(404, JSONObject().put("message", "Entity not found."))
                    "POST" -> {
                        val body = runCatching { JSONObject(exchange.requestBody.reader().readText()) }.getOrNull()
                        if (body == null || !body.has("state")) {
                            exchange.reply(400, JSONObject().put("message", "No state specified."))
                        } else {
                            val created = put(id, body)
                            exchange.reply(if (created) 201 else 200, states.getValue(id))
                        }
                    }
                    else -> exchange.reply(405, JSONObject().put("message", "Method not allowed."))
                }
            }
            else -> exchange.reply(404, JSONObject().put("message", "Not found."))
        }
    }

    override fun close() = server.stop(0)
}

internal fun HttpExchange.reply(code: Int, body: Any) {
    val bytes = body.toString().toByteArray()
    responseHeaders.set("Content-Type", "application/json")
    sendResponseHeaders(code, bytes.size.toLong())
    responseBody.use { it.write(bytes) }
}
