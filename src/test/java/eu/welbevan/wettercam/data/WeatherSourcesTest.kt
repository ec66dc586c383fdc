package eu.welbevan.wettercam.data

import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import eu.welbevan.wettercam.data.WeatherResult.Error
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.AndroidKeyStoreStandIn
import stubs.GeocoderStandIn
import stubs.HomeAssistantStandIn
import stubs.OpenMeteoStandIn

/** Error paths and branches of the sources and the repository, called directly. */
@RunWith(AndroidJUnit4::class)
class WeatherSourcesTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()
    private val ha = HomeAssistantStandIn("tok")
    private val openMeteo = OpenMeteoStandIn()

    @After fun close() { ha.close(); openMeteo.close(); GeocoderStandIn.clear() }

    /**
     * The defaults use the HomeAssistantStandIn address and its token "tok", so each call
     * overrides only the argument it tests.
     */
    private fun ha(entity: String, label: String? = null, mapping: Map<String, String> = emptyMap(), token: String = "tok", url: String = ha.baseUrl) =
        runBlocking { HomeAssistantSource(url, token, entity, label, mapping).fetch() }

    /**
     * The cast throws, and so fails the test, when the result is an Error.
     */
    private fun reading(r: WeatherResult) = (r as WeatherResult.Success).reading

    private fun openMeteo(lat: Double = 50.0) = runBlocking { OpenMeteoSource(lat, 7.0, "Ort").fetch() }

    @Test
    fun homeAssistantSingleEntityRulesAndErrors() {
        ha.post("sensor.tuer", "unavailable")
        ha.post("sensor.a", "7", mapOf("friendly_name" to "Garten"))
        ha.post("sensor.b", "8")
        ha.post("weather.leer", "sunny", mapOf("humidity" to 40))
        ha.post("weather.c", "Sunny", mapOf("temperature" to 12.5, "temperature_unit" to "°C", "wind_speed" to 9))
        // In order: a non-numeric state is quoted back, an unknown entity gives 404 and a wrong
        // token gives 401. A blank URL or a blank entity means not configured, and a weather
        // entity without a temperature attribute has its own error.
        assertEquals(
            listOf(
                Error("Sensor liefert keinen Zahlenwert: \"unavailable\""), Error("HA: Entity \"sensor.fehlt\" nicht gefunden (404)"),
                Error("HA: Token ungültig (401)"), Error("Home Assistant nicht konfiguriert"), Error("Home Assistant nicht konfiguriert"),
                Error("HA weather: keine Temperatur"),
            ),
            listOf(ha("sensor.tuer"), ha("sensor.fehlt"), ha("sensor.a", token = "falsch"), ha("sensor.a", url = ""), ha(""), ha("weather.leer")),
        )
        // The label is the explicit one when given, otherwise friendly_name, otherwise "Zuhause".
        assertEquals(listOf("Garten", "Balkon", "Zuhause"), listOf(ha("sensor.a"), ha("sensor.a", "Balkon"), ha("sensor.b")).map { reading(it).locationLabel })
        reading(ha("weather.c")).run {
            // "Sunny" maps to ☀️ and wind_speed 9 becomes 9.0. Without humidity, no dew point is
            // computed.
            assertEquals(listOf(12.5, 9.0, "☀️", null, null), listOf(temperatureC, windSpeedKmh, conditionEmoji, humidityPct, dewPointC))
        }
        ha.close()
        assertTrue((ha("sensor.a") as Error).message.startsWith("Home Assistant nicht erreichbar"))
    }

    @Test
    fun homeAssistantMappingRulesAndErrors() {
        ha.post("sensor.t", "68", mapOf("unit_of_measurement" to "°F", "friendly_name" to "Terrasse"))
        ha.post("sensor.h", "50")
        ha.post("sensor.dew", "12,1")
        ha.post("sensor.text", "n/a")
        ha.post("sensor.c", "20,5")
        val m = mapOf("temp" to "sensor.t", "hum" to "sensor.h", "dew" to "sensor.dew")
        reading(ha("", mapping = m)).run {
            // 68 °F is converted to 20.0 °C and "12,1" with a decimal comma reads as 12.1. The
            // temp entity's friendly_name becomes the label, and unmapped fields stay null.
            assertEquals(listOf(20.0, 50, 12.1, "Terrasse", null), listOf(temperatureC, humidityPct, dewPointC, locationLabel, cloudPct))
        }
        // Here the single entity supplies the temperature, 20.5 from "20,5", and the mapping
        // supplies only humidity. The dew point is computed from the two because no dew sensor is
        // mapped.
        reading(ha("sensor.c", mapping = mapOf("hum" to "sensor.h"))).run {
            assertEquals(listOf(20.5, "Zuhause"), listOf(temperatureC, locationLabel))
            assertEquals(computeDewPoint(20.5, 50.0), dewPointC!!, 1e-9)
        }
        // A temp mapping to a missing or non-numeric entity gives the same message rather than a
        // 404. A wrong token still reports 401.
        assertEquals(
            listOf(Error("Keine Temperatur-Entity zugeordnet"), Error("Keine Temperatur-Entity zugeordnet"), Error("HA: Token ungültig (401)")),
            listOf(ha("", mapping = mapOf("temp" to "sensor.fehlt")), ha("", mapping = mapOf("temp" to "sensor.text")), ha("", mapping = m, token = "x")),
        )
    }

    @Test
    fun openMeteoErrorBodyGapsAndNoNetwork() {
        openMeteo.routeHere()
        // Before any put, the result is the service's own error reason, passed through unchanged.
        assertEquals(Error("No data is available for this location"), openMeteo())
        openMeteo.put(
            50.0, 7.0,
            mapOf("temperature_2m" to 3.0, "relative_humidity_2m" to null, "apparent_temperature" to null, "precipitation" to 0,
                "weather_code" to 71, "cloud_cover" to null, "pressure_msl" to null, "wind_speed_10m" to null, "wind_direction_10m" to null,
                "wind_gusts_10m" to null),
            mapOf("uv_index_max" to null, "sunrise" to "2026-01-10T08:31", "sunset" to null, "temperature_2m_max" to 4, "temperature_2m_min" to null),
        )
        assertEquals(Error("Latitude must be in range of -90 to 90°. Given: 95.0."), openMeteo(95.0))
        reading(openMeteo()).run {
            // The integers 0 and 4 become doubles, and the ISO sunrise keeps only its HH:MM part.
            assertEquals(listOf(3.0, 71, 0.0, "08:31", 4.0), listOf(temperatureC, weatherCode, precipitationMm, sunriseHm, tempMaxC))
            // Null fields stay null, and so does the dew point, since there is no humidity to
            // derive it from.
            assertEquals(listOf(null, null, null, null, null, null), listOf(humidityPct, dewPointC, windSpeedKmh, windDirDeg, sunsetHm, tempMinC))
        }
        openMeteo.close()
        assertEquals(Error("Open-Meteo nicht erreichbar: Kein Netz: api.open-meteo.com"), openMeteo())
    }

    @Test
    fun repositoryPlaceNamesAndMissingLocation() {
        AndroidKeyStoreStandIn.install()
        openMeteo.put(50.0, 7.0, mapOf("temperature_2m" to 3.0, "relative_humidity_2m" to 80, "apparent_temperature" to 1.0,
            "precipitation" to 0, "weather_code" to 3, "cloud_cover" to 90, "pressure_msl" to 1020, "wind_speed_10m" to 5,
            "wind_direction_10m" to 0, "wind_gusts_10m" to 9),
            mapOf("uv_index_max" to 1, "sunrise" to "2026-01-10T08:31", "sunset" to "2026-01-10T16:45", "temperature_2m_max" to 4, "temperature_2m_min" to -1))
        openMeteo.routeHere()
        val lm = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        // A fresh last-known network fix at 50, 7 gives the repository a location that matches the
        // forecast put above.
        lm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, Location("network").apply { latitude = 50.0; longitude = 7.0; time = System.currentTimeMillis() })
        val settings = Settings(app)
        fun label() = runBlocking { reading(WeatherRepository(app, settings).currentReading()).locationLabel }
        // Each pair is town to district. No names give "Standort", a district equal to the town
        // apart from case is dropped, both names give town/district, and a district alone stands
        // by itself.
        val places = listOf(null to null, "Bonn" to "bonn", "Bonn" to "Beuel", null to "Beuel")
        assertEquals(listOf("Standort", "Bonn", "Bonn/Beuel", "Beuel"), places.map { (town, district) ->
            GeocoderStandIn.clear(); GeocoderStandIn.place(50.0, 7.0, town, district); label()
        })

        // With every provider off, AWAY mode has no location and fails with its own message.
        for (p in listOf(LocationManager.FUSED_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER, LocationManager.PASSIVE_PROVIDER)) {
            lm.setProviderEnabled(p, false)
        }
        settings.mode = SourceMode.AWAY
        assertEquals(Error("Kein Standort verfügbar"), runBlocking { WeatherRepository(app, settings).currentReading() })
        // In HOME mode with Home Assistant configured, closing HomeAssistantStandIn makes the
        // repository return the Home Assistant error.
        settings.apply { homeAssistantEnabled = true; mode = SourceMode.HOME; haBaseUrl = ha.baseUrl; haToken = "tok"; haEntity = "sensor.a" }
        ha.close()
        val r = runBlocking { WeatherRepository(app, settings).currentReading() }
        assertTrue((r as Error).message.startsWith("Home Assistant nicht erreichbar"))
    }
}
