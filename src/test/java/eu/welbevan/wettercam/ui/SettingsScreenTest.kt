/*
 * Drives the settings screen on MainActivity against OpenMeteoStandIn and a HomeAssistantStandIn
 * that accepts the token "tok", with the Wi-Fi SSID preset to "Home". Helpers address nodes by
 * text (scrolling first), read editable fields, flip switches by index and set sliders. The tests
 * change every setting, save, then check both Settings and the reopened screen. They also cover
 * the permission and location path of the Wi-Fi button, Home Assistant entity mapping, and how
 * saving treats the token and old logo files.
 */
package eu.welbevan.wettercam.ui

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.location.LocationManager
import android.net.Uri
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import eu.welbevan.wettercam.MainActivity
import eu.welbevan.wettercam.data.BrandMode
import eu.welbevan.wettercam.data.ExtrasPosition
import eu.welbevan.wettercam.data.LogoSide
import eu.welbevan.wettercam.data.Settings
import eu.welbevan.wettercam.data.StampEdge
import eu.welbevan.wettercam.data.WeatherField
import java.io.File
import kotlin.math.roundToInt
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import stubs.AppStart
import stubs.HomeAssistantStandIn
import stubs.OpenMeteoStandIn

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp")
class SettingsScreenTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val openMeteo = OpenMeteoStandIn()
    private val ha = HomeAssistantStandIn("tok")
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, so each use reads the shadow of the current LocationManager.
     */
    private val lm get() = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        // Runs before the activity launches, so the app starts against the local weather server
        // and sees Wi-Fi "Home".
        override fun before() {
            AppStart.phone(openMeteo)
            val wifi = WifiInfo.Builder().setSsid("Home".toByteArray()).build()
            shadowOf(app.getSystemService(Context.WIFI_SERVICE) as WifiManager).setConnectionInfo(wifi)
        }
        // Both servers are shut down after each test.
        override fun after() { openMeteo.close(); ha.close() }
    }).around(compose)

    /**
     * The i-th node with this text; the scroll attempt is ignored for nodes that cannot scroll.
     */
    private fun node(text: String, i: Int = 0) = compose.onAllNodesWithText(text)[i].also { runCatching { it.performScrollTo() } }
    /**
     * The field's current text; fails for nodes without editable text.
     */
    private fun field(label: String) = node(label).fetchSemanticsNode().config[SemanticsProperties.EditableText].text
    private fun click(text: String, i: Int = 0) = node(text, i).performClick()
    private fun type(label: String, value: String) = node(label).performTextReplacement(value)
    // The settings switches in screen order: RAW, one per weather field, Home Assistant.
    private fun toggle(i: Int) = compose.onAllNodes(isToggleable())[i]
    private fun switch(i: Int) = toggle(i).performScrollTo().performClick()
    /**
     * The i-th node with a progress range, scrolled into view, then set to `v`.
     */
    private fun slider(i: Int, v: Float) = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))[i]
        .performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(v) }
    /**
     * Waits up to 15 s for any node containing the text.
     */
    private fun waitFor(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }
    /**
     * Waits up to 15 s for a toast with exactly this text.
     */
    private fun waitToast(text: String) = compose.waitUntil(15_000) { ShadowToast.getTextOfLatestToast() == text }
    /**
     * An 8×8 single-colour PNG in the cache, used as a pickable logo.
     */
    private fun png(name: String, color: Int) = File(app.cacheDir, name).apply {
        outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
    private fun pickLogo(file: File) {
        // The button reads "Logo wählen" until a logo is set and "Logo ersetzen" afterwards.
        click(if (compose.onAllNodesWithText("Logo wählen").fetchSemanticsNodes().isEmpty()) "Logo ersetzen" else "Logo wählen")
        val shadow = shadowOf(compose.activity)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        compose.waitForIdle()
    }
    /**
     * Flips the Home Assistant switch, then fills URL and token.
     */
    private fun haLogin(url: String, token: String) {
        switch(HA); type("Basis-URL", url); type("Long-Lived Access Token", token)
    }
    /**
     * Files under filesDir/branding; empty when the directory does not exist.
     */
    private fun branding() = File(app.filesDir, "branding").list().orEmpty().toList()

    @Test
    fun settingsAreShownChangedSavedAndTakeEffect() {
        // The sensor exists before saving, so the Home Assistant reading can appear afterwards.
        ha.post("sensor.aussen", "18.2", mapOf("unit_of_measurement" to "°C"))
        waitFor("Open-Meteo · 21,4 °C")
        click("⚙")
        switch(RAW)
        val logo = png("logo.png", 0xFF00FF00.toInt()).also { pickLogo(it) }
        // Logo slider to 2 and, below, text slider to 1.5; these are stored ×10 as 20 and 15.
        click("Text"); type("Schriftzug", "Test|MARKE"); slider(0, 2f)
        // The second "Links" is the extras position, not the logo side.
        click("Oben"); click("Rechts"); click("Links", 1); slider(1, 1.5f)
        // Weather switches sit at index 1 + ordinal. This turns pressure on and humidity off,
        // which leaves "press" in the saved set and "hum" out.
        switch(1 + WeatherField.PRESSURE.ordinal); switch(1 + WeatherField.HUMIDITY.ordinal)
        haLogin(ha.baseUrl, "tok")
        type("Sensor-Entity", "sensor.aussen"); type("Anzeigename (optional)", "Garten"); type("Heim-WLAN SSID (für Auto-Modus)", "Home")
        click("Speichern")
        with(Settings(app)) {
            // Scales are multiplied by 10 and rounded so the float values compare exactly.
            assertEquals(listOf(true, BrandMode.TEXT, "Test|MARKE", 20, StampEdge.TOP, LogoSide.RIGHT, ExtrasPosition.LEFT, 15),
                listOf(saveRaw, brandMode, brandText, (logoScale * 10).roundToInt(), stampEdge, logoSide, extrasPosition, (extrasScale * 10).roundToInt()))
            assertEquals(setOf("dew", "rain", "wind", "cond", "press"), weatherFieldIds)
            assertEquals(listOf(true, ha.baseUrl, "tok", "sensor.aussen", "Garten", "Home"),
                listOf(homeAssistantEnabled, haBaseUrl, haToken, haEntity, haLabel, homeSsid))
            // The logo is copied byte for byte into filesDir/branding rather than kept at the
            // picked uri.
            assertEquals(logo.readBytes().toList(), File(Uri.parse(logoUri).path!!).readBytes().toList())
            assertEquals(File(app.filesDir, "branding"), File(Uri.parse(logoUri).path!!).parentFile)
        }
        // After saving with Wi-Fi "Home", the Home Assistant sensor becomes the source.
        waitFor("Home Assistant · 18,2 °C")
        click("⚙")
        // On reopening, the token field is empty while every other field shows its saved value.
        assertEquals(listOf("Test|MARKE", ha.baseUrl, "", "sensor.aussen", "Garten", "Home"), listOf("Schriftzug", "Basis-URL",
            "Long-Lived Access Token", "Sensor-Entity", "Anzeigename (optional)", "Heim-WLAN SSID (für Auto-Modus)").map(::field))
        node("Token liegt verschlüsselt im Android Keystore. Feld leer lassen, um den gespeicherten zu behalten.").assertExists()
        node("Logo-Größe  2,0×").assertExists(); node("Schriftgröße  1,5×").assertExists(); node("Logo ersetzen").assertExists()
        // The switch states were persisted.
        listOf(RAW, 1 + WeatherField.PRESSURE.ordinal, HA).forEach { toggle(it).assertIsOn() }
        toggle(1 + WeatherField.HUMIDITY.ordinal).assertIsOff()
    }

    @Test
    fun homeWifiButtonAsksPermissionNeedsLocationAndFillsSsid() {
        compose.waitForIdle()
        // Location permission denied and location off: the starting point for the Wi-Fi button.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        lm.setLocationEnabled(false)
        click("⚙"); switch(HA)
        click("Aktuelles WLAN übernehmen")
        val request = shadowOf(compose.activity).lastRequestedPermission
        // The button asks only for fine location.
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The permission result is delivered to the activity by hand.
        compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // Even with the permission, location being off hides the SSID, so a toast appears and the
        // field stays empty.
        waitToast("Standort (GPS) ist AUS — Android verbirgt dann den WLAN-Namen. Bitte Standort aktivieren und erneut tippen.")
        assertEquals("", field("Heim-WLAN SSID (für Auto-Modus)"))
        lm.setLocationEnabled(true)
        click("Aktuelles WLAN übernehmen")
        // With location on, the SSID from the shadow WifiInfo fills the field.
        compose.waitUntil(5_000) { field("Heim-WLAN SSID (für Auto-Modus)") == "Home" }
    }

    @Test
    fun haMappingLoadsEntitiesAndFeedsHomeAssistantSource() {
        // Saves URL, token and home SSID first; the entity loader works from the saved values.
        click("⚙"); haLogin(ha.baseUrl, "tok"); type("Heim-WLAN SSID (für Auto-Modus)", "Home"); click("Speichern")
        click("⚙"); click("Sensoren einzeln zuordnen …")
        click("Entities aus HA laden")
        // No entities are posted yet, so loading reports none.
        waitToast("Keine Entities geladen — Basis-URL/Token gespeichert?")
        ha.post("sensor.aussen_temp", "12.5", mapOf("unit_of_measurement" to "°C"))
        ha.post("sensor.feuchte", "80"); ha.post("weather.home", "rainy"); ha.post("light.flur", "on")
        click("Entities aus HA laden")
        // Four entities are posted, and the toast reports three loaded.
        waitToast("3 Entities geladen")
        click("Temperatur"); click("sensor.aussen_temp")
        // The surrounding spaces are stored trimmed, as the mapping check shows.
        type("Luftfeuchte", " sensor.feuchte ")
        click("Speichern")
        node("Sensoren einzeln zuordnen …").assertExists()
        // Only filled fields are stored, keyed "temp" and "hum".
        assertEquals(mapOf("temp" to "sensor.aussen_temp", "hum" to "sensor.feuchte"), Settings(app).haMapping)
        click("Fertig")
        // The Home Assistant source now reads temperature through the mapped entity.
        waitFor("Home Assistant · 12,5 °C")
        click("⚙"); click("Sensoren einzeln zuordnen …")
        assertEquals(listOf("sensor.aussen_temp", "sensor.feuchte", ""), listOf("Temperatur", "Luftfeuchte", "Windböen").map(::field))
        // "Leeren" clears every mapping field; saving then stores an empty map.
        click("Leeren")
        assertEquals(listOf("", ""), listOf("Temperatur", "Luftfeuchte").map(::field))
        click("Speichern")
        assertEquals(emptyMap<String, String>(), Settings(app).haMapping)
    }

    @Test
    fun saveKeepsBlankTokenClearsItOnOriginChangeAndPrunesLogos() {
        click("⚙")
        // Each pick adds its own file, so two files exist before saving.
        pickLogo(png("a.png", 0xFFFF0000.toInt())); pickLogo(png("b.png", 0xFF0000FF.toInt()))
        assertEquals(2, branding().size)
        haLogin("http://ha.one:8123", "t1"); click("Speichern")
        // Saving prunes branding down to the file that logoUri points at.
        assertEquals(listOf(Uri.parse(Settings(app).logoUri).lastPathSegment), branding())
        // Saving with a blank token field keeps the stored token.
        click("⚙"); click("Speichern")
        assertEquals("t1", Settings(app).haToken)
        // Removing the logo clears logoUri and deletes its file. A URL with a path on the same
        // host and port keeps the token.
        click("⚙"); click("Entfernen"); type("Basis-URL", "http://ha.one:8123/lovelace"); click("Speichern")
        assertEquals(listOf("t1", "", emptyList<String>()), listOf(Settings(app).haToken, Settings(app).logoUri, branding()))
        // A different host clears the stored token.
        click("⚙"); type("Basis-URL", "http://ha.two:8123"); click("Speichern")
        assertEquals("", Settings(app).haToken)
    }

    /**
     * RAW is the first switch; HA comes after one switch per weather field.
     */
    private companion object { const val RAW = 0; val HA = 1 + WeatherField.entries.size }
}
