/*
 * Checks the pure weather rules: temperature colours, emojis, wind arrows, dew point and unit
 * conversion, and how each WeatherField renders text, colour runs and ids. It also covers how
 * readings merge and format, how Ursprung.von normalises an address, and when Settings counts Home
 * Assistant as configured.
 */
package eu.welbevan.wettercam.data

import android.content.Context
import android.graphics.Color
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import eu.welbevan.wettercam.data.WeatherField.*
import eu.welbevan.wettercam.data.WeatherSourceType.HOME_ASSISTANT
import eu.welbevan.wettercam.data.WeatherSourceType.OPEN_METEO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import stubs.AndroidKeyStoreStandIn

@RunWith(AndroidJUnit4::class)
class WeatherRulesTest {
    private val full = WeatherReading(
        21.46, "Köln", OPEN_METEO, 2L, dewPointC = 16.4, humidityPct = 58, weatherCode = 61, windSpeedKmh = 12.4,
        windDirDeg = 270, precipitationMm = 0.4, apparentC = -3.0, pressureHpa = 1016.4, cloudPct = 40, gustKmh = 28.4,
        conditionEmoji = null, uvIndexMax = 5.1, sunriseHm = "05:18", sunsetHm = "21:52", tempMaxC = 24.4, tempMinC = 13.4,
    )

    @Test
    fun tempColorEndsAndSteps() {
        // Both ends clamp: -60 gives the same magenta as -40, and 80 gives the same colour as 50.
        assertEquals(listOf(Color.rgb(220, 40, 220), Color.rgb(220, 40, 220)), listOf(tempColor(-60.0), tempColor(-40.0)))
        assertEquals(listOf(Color.rgb(235, 235, 235), Color.rgb(235, 235, 235)), listOf(tempColor(80.0), tempColor(50.0)))
        assertEquals(Color.rgb(205, 232, 245), tempColor(0.0))
        assertEquals(Color.rgb(250, 205, 30), tempColor(21.0))
        assertEquals(Color.rgb(210, 235, 230), tempColor(1.5))
        assertEquals(Color.rgb(165, 25, 190), tempColor(-35.0))
        assertEquals(Color.rgb(220, 195, 197), tempColor(47.0))
    }

    @Test
    fun emojisArrowsAndSmileys() {
        // Dew points under 15 give 😎, 15 through 20 give 🙂, and anything above 20 gives 🥵.
        assertEquals(listOf("😎", "🙂", "🙂", "🥵"), listOf(14.9, 15.0, 20.0, 20.1).map(::dewSmiley))
        // Code 4 belongs to no listed group, so it falls back to 🌡.
        assertEquals(
            listOf("☀️", "⛅", "☁️", "🌫️", "🌦️", "🌧️", "❄️", "🌧️", "🌨️", "⛈️", "🌡"),
            listOf(0, 2, 3, 48, 55, 65, 75, 82, 86, 99, 4).map(::weatherEmoji),
        )
        // Mixed case such as PartlyCloudy still maps to ⛅, and an unlisted state such as tornado
        // falls back to 🌡.
        assertEquals(
            listOf("🌙", "⛅", "☀️", "🌧️", "🌨️", "⛈️", "💨", "⚠️", "🌡"),
            listOf("clear-night", "PartlyCloudy", "sunny", "pouring", "snowy-rainy", "lightning-rainy", "windy-variant", "exceptional", "tornado")
                .map(::haConditionEmoji),
        )
        // The arrow works in 45° sectors: 0 through 22 give ↓, 23 starts ↙, 337 is still ↘, and
        // 338 is back to ↓. A missing direction gives a dot.
        assertEquals(
            listOf("•", "↓", "↓", "↙", "←", "↑", "→", "↘", "↓", "↓"),
            listOf(null, 0, 22, 23, 90, 180, 270, 337, 338, 359).map(::windArrow),
        )
    }

    @Test
    fun dewPointAndWindUnits() {
        assertEquals(9.255, computeDewPoint(20.0, 50.0), 0.001)
        assertEquals(15.0, computeDewPoint(15.0, 100.0), 1e-9)
        // Humidity 0 gives exactly the dew point for 1, and at 100 % the dew point equals the air
        // temperature.
        assertEquals(computeDewPoint(20.0, 1.0), computeDewPoint(20.0, 0.0), 0.0)
        // 10 knots is 18.52 km/h, 10 mph is 16.09344 and 10 m/s is 36. Unit names match in any
        // case, and km/h or no unit leaves the value unchanged.
        assertEquals(
            listOf(18.52, 18.52, 18.52, 16.09344, 36.0, 36.0, 10.0, 10.0),
            listOf("kn", "KT", "knots", "mph", "m/s", "M/S", "km/h", null).map { toKmh(10.0, it) },
        )
    }

    @Test
    fun weatherFieldsRenderColorRunsAndIds() {
        // Entries render in declaration order. Values are rounded to whole numbers except rain,
        // which keeps one decimal with a comma. With no conditionEmoji, weather code 61 supplies
        // 🌧️.
        assertEquals(
            listOf("🙂 16°", "🤚 -3°", "⬆ 24°  ⬇ 13°", "💧 58 %", "☔ 0,4 mm", "→ 12 km/h", "💨 28 km/h", "🌧️", "☁ 40 %", "UV 5",
                "🌅 05:18  🌇 21:52", "1016 hPa"),
            WeatherField.entries.map { it.render(full) },
        )
        val empty = WeatherReading(0.0, "", OPEN_METEO)
        assertTrue(WeatherField.entries.all { it.render(empty) == null && it.renderRuns(empty) == null && it.renderColor(empty) == null })
        // HILO needs both extremes and SUN needs both times, so one alone gives null. WIND without
        // a direction uses the dot, and CONDITION prefers the emoji over weather code 0.
        assertEquals(
            listOf(null, null, "• 12 km/h", "🌙"),
            listOf(HILO, SUN, WIND, CONDITION).map { it.render(empty.copy(tempMaxC = 2.0, sunriseHm = "05:00", windSpeedKmh = 12.4, weatherCode = 0, conditionEmoji = "🌙")) },
        )
        assertEquals(listOf(tempColor(16.4), tempColor(-3.0), null), listOf(DEW_SMILEY, APPARENT, HUMIDITY).map { it.renderColor(full) })
        val hilo = HILO.renderRuns(full)!!
        // Only the two numbers carry a colour, and joining the four runs gives exactly the plain
        // render.
        assertEquals(listOf(null, tempColor(24.4), null, tempColor(13.4)), hilo.map { it.second })
        assertEquals(HILO.render(full), hilo.joinToString("") { it.first })
        assertEquals(listOf("🙂 16°" to tempColor(16.4)), DEW_SMILEY.renderRuns(full))
        assertEquals(listOf("💧 58 %" to null), HUMIDITY.renderRuns(full))
        assertEquals(setOf(HUMIDITY, WIND), WeatherField.fromIds(setOf("wind", "hum", "nope")))
        assertEquals(emptySet<WeatherField>(), WeatherField.fromIds(emptySet()))
        assertEquals(setOf("dew", "hum", "rain", "wind", "cond"), WeatherField.defaultIds)
    }

    @Test
    fun readingFillsOnlyGapsAndFormatsTemp() {
        val ha = WeatherReading(18.5, "Garten", HOME_ASSISTANT, 1L, humidityPct = 70, conditionEmoji = "⛅")
        val base = full.copy(conditionEmoji = "☀️")
        // Values present in the Home Assistant reading win, including its ⛅ over ☀️. Every gap is
        // filled from the base.
        assertEquals(
            base.copy(temperatureC = 18.5, locationLabel = "Garten", source = HOME_ASSISTANT, timestampMillis = 1L, humidityPct = 70, conditionEmoji = "⛅"),
            ha.fillMissingFrom(base),
        )
        // Temperatures get one decimal with a decimal comma, so 21.46 becomes "21,5 °C".
        assertEquals(listOf("21,5 °C", "-3,0 °C"), listOf(full.formattedTemp(), full.copy(temperatureC = -3.0).formattedTemp()))
    }

    @Test
    fun originOfAnAddress() {
        // Ursprung.von trims and lowercases, drops the path and adds the scheme's default port:
        // 443 for https, 80 for http, -1 for ws. Text without a scheme only loses case and spaces.
        assertEquals(
            listOf("https://ha.example:443", "http://ha.local:80", "http://homeassistant.local:8123", "ws://ha.local:-1", "ha.local:8123", "kein url", ""),
            listOf(" https://HA.Example/lovelace", "http://ha.local", "HTTP://homeassistant.local:8123/", "ws://ha.local", "HA.local:8123", " Kein URL ", "")
                .map(Ursprung::von),
        )
    }

    @Test
    fun settingsMappingDropsBlanksAndNeedsAnEntityOrMapping() {
        AndroidKeyStoreStandIn.install()
        val app = ApplicationProvider.getApplicationContext<Context>()
        val s = Settings(app)
        s.haMapping = mapOf("temp" to " sensor.t ", "hum" to "  ", "wind" to "")
        assertEquals(mapOf("temp" to "sensor.t"), s.haMapping)
        val prefs = app.getSharedPreferences("wettercam", Context.MODE_PRIVATE)
        prefs.edit().putString("ha_mapping", """{"temp":" ","hum":"sensor.h"}""").commit()
        assertEquals(mapOf("hum" to "sensor.h"), s.haMapping)
        prefs.edit().putString("ha_mapping", "{").commit()
        assertEquals(emptyMap<String, String>(), s.haMapping)

        // With no entity set, a mapping with only blank ids does not count as configured, but a
        // real id does. Turning Home Assistant off makes it unconfigured again.
        s.homeAssistantEnabled = true; s.haBaseUrl = "https://ha.example"; s.haToken = "tok"
        s.haMapping = mapOf("temp" to " ")
        assertFalse(s.hasHomeAssistantConfig)
        s.haMapping = mapOf("temp" to "sensor.t")
        assertTrue(s.hasHomeAssistantConfig)
        s.homeAssistantEnabled = false
        assertFalse(s.hasHomeAssistantConfig)
    }
}
