// The start of the app here: MainActivity under Robolectric (the Android host), with the camera,
// the Android Keystore, the geocoder and Open-Meteo stood in for (see README). It waits for the
// first weather reading and writes a PNG of the camera screen to target/wettercam-camera.png.
// Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
package stubs

import android.Manifest
import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import eu.welbevan.wettercam.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class AppStart {
    private val openMeteo = OpenMeteoStandIn()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() = phone(openMeteo)
        override fun after() = openMeteo.close()
    }).around(compose)

    @Test
    fun start() {
        compose.waitUntil(20_000) {
            compose.onAllNodes(hasText("°C", substring = true)).fetchSemanticsNodes().isNotEmpty()
        }
        compose.waitForIdle()
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val png = File("target/wettercam-camera.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("WetterCam: camera screen written to ${png.absolutePath}")
    }

    companion object {
        /** The phone of this start: permissions, camera, keystore, a location in Köln and its weather. */
        fun phone(openMeteo: OpenMeteoStandIn) {
            val app = ApplicationProvider.getApplicationContext<Application>()
            // Each test has a new Application in one JVM: forget the one AndroidViewModelFactory kept.
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
                .apply { isAccessible = true }.set(null, null)
            shadowOf(app).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            )
            CameraStandIn.install()
            AndroidKeyStoreStandIn.install()
            val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
            shadowOf(lm).setLastKnownLocation(
                LocationManager.NETWORK_PROVIDER,
                Location(LocationManager.NETWORK_PROVIDER).apply {
                    latitude = 50.9375; longitude = 6.9603; time = System.currentTimeMillis()
                },
            )
            GeocoderStandIn.place(50.94, 6.96, "Köln", "Altstadt-Nord")
            openMeteo.put(
                50.94, 6.96,
                current = mapOf(
                    "temperature_2m" to 21.4, "relative_humidity_2m" to 58, "apparent_temperature" to 21.0,
                    "precipitation" to 0.2, "weather_code" to 2, "cloud_cover" to 40, "pressure_msl" to 1016.2,
                    "wind_speed_10m" to 12.5, "wind_direction_10m" to 250, "wind_gusts_10m" to 28.0,
                ),
                daily = mapOf(
                    "uv_index_max" to 5.1, "sunrise" to "2026-06-22T05:18", "sunset" to "2026-06-22T21:52",
                    "temperature_2m_max" to 24.0, "temperature_2m_min" to 13.5,
                ),
            )
            openMeteo.routeHere()
        }
    }
}
