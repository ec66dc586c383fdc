/*
 * Fetches current weather and today's daily values for fixed coordinates from the Open-Meteo
 * forecast endpoint and maps them into a WeatherReading. fetch builds the query URL, opens the
 * connection through the private use helper so it is always disconnected, and parses the JSON
 * body. Only the current object and its temperature are required; other fields go through the
 * nullable helpers at the bottom, which turn missing, JSON-null, NaN or empty-array values into
 * null. Other status codes, an error flag in the body and thrown exceptions each end as
 * WeatherResult.Error.
 */
package eu.welbevan.wettercam.data

import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Wetterdaten von Open-Meteo über deren schlüssellose HTTP-API
 * (https://open-meteo.com).
 *
 * Blockierender [HttpURLConnection]-Aufruf in `Dispatchers.IO`, die Antwort
 * wird per `bufferedReader()` gelesen und als JSON geparst.
 */
class OpenMeteoSource(
    private val latitude: Double,
    private val longitude: Double,
    private val locationLabel: String,
) : WeatherSource {

    override val type = WeatherSourceType.OPEN_METEO

    override suspend fun fetch(): WeatherResult = withContext(Dispatchers.IO) {
        // Locale.US forces a dot as decimal separator whatever the device locale, and two decimals
        // round the coordinate, e.g. 52.51937 becomes "52.52".
        val lat = "%.2f".format(Locale.US, latitude)
        val lon = "%.2f".format(Locale.US, longitude)
        // forecast_days=1 asks for a single day, and the daily arrays are read only at index 0
        // below.
        val url = "https://api.open-meteo.com/v1/forecast" +
            "?latitude=$lat&longitude=$lon" +
            "&current=temperature_2m,relative_humidity_2m,apparent_temperature," +
            "precipitation,weather_code,cloud_cover,pressure_msl,wind_speed_10m," +
            "wind_direction_10m,wind_gusts_10m" +
            "&daily=uv_index_max,sunrise,sunset,temperature_2m_max,temperature_2m_min" +
            "&forecast_days=1" +
            "&timezone=auto"

        // Failures while connecting, reading or parsing JSON, including a missing current object
        // or temperature, become the Error in getOrElse.
        runCatching {
            (URL(url).openConnection() as HttpURLConnection).use { conn ->
                conn.requestMethod = "GET"
                // 8000 ms each for connecting and for reading.
                conn.connectTimeout = 8000
                conn.readTimeout = 8000
                // This non-local return leaves runCatching, but disconnect() still runs in the
                // finally of use.
                // Open-Meteo sends its error body ({"error": true, "reason": ...}) with HTTP 400, read below.
                if (conn.responseCode != 200 && conn.responseCode != 400) {
                    return@withContext WeatherResult.Error("Open-Meteo HTTP ${conn.responseCode}")
                }
                // For status 400 errorStream holds the error body; for 200 it is null and
                // inputStream is read instead.
                val body = (conn.errorStream ?: conn.inputStream).bufferedReader().readText()
                val json = JSONObject(body)
                if (json.optBoolean("error", false)) {
                    return@withContext WeatherResult.Error(
                        json.optString("reason", "Open-Meteo Fehler"),
                    )
                }
                // current throws when absent, but daily may be null, which the first* helpers
                // accept.
                val current = json.getJSONObject("current")
                val daily = json.optJSONObject("daily")

                val temp = current.getDouble("temperature_2m")
                val humidity = current.intOrNull("relative_humidity_2m")
                // Dew point is computed only when humidity is present.
                WeatherResult.Success(
                    WeatherReading(
                        temperatureC = temp,
                        locationLabel = locationLabel,
                        source = type,
                        dewPointC = humidity?.let { computeDewPoint(temp, it.toDouble()) },
                        humidityPct = humidity,
                        weatherCode = current.intOrNull("weather_code"),
                        windSpeedKmh = current.doubleOrNull("wind_speed_10m"),
                        windDirDeg = current.intOrNull("wind_direction_10m"),
                        precipitationMm = current.doubleOrNull("precipitation"),
                        apparentC = current.doubleOrNull("apparent_temperature"),
                        pressureHpa = current.doubleOrNull("pressure_msl"),
                        cloudPct = current.intOrNull("cloud_cover"),
                        gustKmh = current.doubleOrNull("wind_gusts_10m"),
                        uvIndexMax = daily.firstDouble("uv_index_max"),
                        sunriseHm = daily.firstString("sunrise")?.isoHm(),
                        sunsetHm = daily.firstString("sunset")?.isoHm(),
                        tempMaxC = daily.firstDouble("temperature_2m_max"),
                        tempMinC = daily.firstDouble("temperature_2m_min"),
                    ),
                )
            }
        }.getOrElse { WeatherResult.Error("Open-Meteo nicht erreichbar: ${it.message}") }
    }
}

/** Verbindung sicher schließen — HttpURLConnection ist nicht AutoCloseable. */
private inline fun <T> HttpURLConnection.use(block: (HttpURLConnection) -> T): T =
    try {
        block(this)
    } finally {
        // In the finally of an inline function, disconnect also runs when block throws or returns
        // non-locally.
        disconnect()
    }

/**
 * has plus isNull filters missing keys and JSON null; optDouble yields NaN for values it cannot
 * convert, which also maps to null.
 */
private fun JSONObject.doubleOrNull(key: String): Double? =
    if (has(key) && !isNull(key)) optDouble(key).takeUnless { it.isNaN() } else null

/**
 * optInt truncates fractional numbers, e.g. 87.6 becomes 87.
 */
private fun JSONObject.intOrNull(key: String): Int? =
    if (has(key) && !isNull(key)) optInt(key) else null

private fun JSONObject?.firstDouble(key: String): Double? {
    val arr = this?.optJSONArray(key) ?: return null
    // An empty array or a null first element gives null instead of throwing.
    if (arr.length() == 0 || arr.isNull(0)) return null
    return arr.optDouble(0).takeUnless { it.isNaN() }
}

private fun JSONObject?.firstString(key: String): String? {
    val arr = this?.optJSONArray(key) ?: return null
    // A blank first entry counts as absent.
    return if (arr.length() == 0 || arr.isNull(0)) null else arr.optString(0).takeIf { it.isNotBlank() }
}

/** "2026-06-22T05:48" -> "05:48". */
private fun String.isoHm(): String = substringAfter('T', "").take(5)
