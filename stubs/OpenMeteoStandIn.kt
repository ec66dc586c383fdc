// Stand-in for the Open-Meteo forecast API (outside the app, not reachable here), on this machine's
// loopback: GET /v1/forecast answers the "current" and "daily" fields a query asks for from the
// readings a run gives it per location, taking the one nearest to the query's latitude/longitude.
// A query it cannot answer gets Open-Meteo's error body ({"error": true, "reason": ...}, HTTP 400).
// routeHere() points the JVM's https handler for api.open-meteo.com at it; other https hosts are
// refused, since this machine has no network.
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLDecoder
import java.net.URLStreamHandler
import java.time.LocalDate
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class OpenMeteoStandIn : AutoCloseable {
    private class Place(val latitude: Double, val longitude: Double, val current: Map<String, Any?>, val daily: Map<String, Any?>)

    private val places = CopyOnWriteArrayList<Place>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/v1/forecast") { exchange -> exchange.use { it.reply(answer(it.requestURI.rawQuery.orEmpty())) } }
        start()
    }

    /** The reading at a location: current values and today's daily values, by Open-Meteo's field names. */
    fun put(latitude: Double, longitude: Double, current: Map<String, Any?>, daily: Map<String, Any?> = emptyMap()) {
        places += Place(latitude, longitude, current, daily)
    }

    /** Points https://api.open-meteo.com at this stand-in, for the whole JVM. */
    fun routeHere() {
        System.setProperty(PORT_PROPERTY, server.address.port.toString())
        try {
            URL.setURLStreamHandlerFactory { protocol -> if (protocol == "https") Route() else null }
        } catch (_: Error) {
            // Already set in this JVM; the route reads the port from the system property.
        }
    }

    private fun answer(rawQuery: String): Pair<Int, JSONObject> {
        val q = rawQuery.split('&').filter { '=' in it }.associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        fun error(reason: String) = 400 to JSONObject().put("error", true).put("reason", reason)
        val lat = q["latitude"]?.toDoubleOrNull() ?: return error("Parameter 'latitude' is missing or invalid")
        val lon = q["longitude"]?.toDoubleOrNull() ?: return error("Parameter 'longitude' is missing or invalid")
        if (lat !in -90.0..90.0) return error("Latitude must be in range of -90 to 90°. Given: $lat.")
        if (lon !in -180.0..180.0) return error("Longitude must be in range of -180 to 180°. Given: $lon.")
        val place = places.minByOrNull { (it.latitude - lat) * (it.latitude - lat) + (it.longitude - lon) * (it.longitude - lon) }
            ?: return error("No data is available for this location")
        val body = JSONObject().put("latitude", place.latitude).put("longitude", place.longitude)
            .put("timezone", q["timezone"] ?: "GMT")
        q["current"]?.let { fields ->
            val current = JSONObject().put("time", "${LocalDate.now()}T12:00").put("interval", 900)
            for (f in fields.split(',')) {
                if (f !in place.current) return error("Cannot initialize WeatherVariable from invalid String value $f for key current")
                current.put(f, place.current[f] ?: JSONObject.NULL)
            }
            body.put("current", current)
        }
        q["daily"]?.let { fields ->
            val daily = JSONObject().put("time", JSONArray().put(LocalDate.now().toString()))
            for (f in fields.split(',')) {
                if (f !in place.daily) return error("Cannot initialize WeatherVariable from invalid String value $f for key daily")
                daily.put(f, JSONArray().put(place.daily[f] ?: JSONObject.NULL))
            }
            body.put("daily", daily)
        }
        return 200 to body
    }

    private fun com.sun.net.httpserver.HttpExchange.reply(answer: Pair<Int, JSONObject>) = reply(answer.first, answer.second)

    override fun close() {
        server.stop(0)
        System.clearProperty(PORT_PROPERTY)
    }

    private class Route : URLStreamHandler() {
        override fun openConnection(u: URL): URLConnection {
            val port = System.getProperty(PORT_PROPERTY)
            if (u.host != HOST || port == null) throw IOException("Kein Netz: ${u.host}")
            return URL("http", InetAddress.getLoopbackAddress().hostAddress, port.toInt(), u.file).openConnection()
        }
    }

    private companion object {
        const val HOST = "api.open-meteo.com"
        const val PORT_PROPERTY = "stubs.openmeteo.port"
    }
}
