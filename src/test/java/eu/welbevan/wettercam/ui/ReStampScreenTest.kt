/*
 * Drives the re-stamp flow on MainActivity, with the stamp edge set to TOP before launch so the
 * result can be recognised at the top of the image. Photos are picked by answering the picker
 * intent through the shadow activity, first with a JPEG without weather EXIF and then with one
 * carrying a reading. The test checks the status text for each, inspects the preview's pixels,
 * saves the result, and checks the MediaStore insert, the toast and the saved image. It ends by
 * checking that leaving and reopening the screen starts at the picker again.
 */
package eu.welbevan.wettercam.ui

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.net.Uri
import android.provider.MediaStore.MediaColumns
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import eu.welbevan.wettercam.MainActivity
import eu.welbevan.wettercam.camera.exifJson
import eu.welbevan.wettercam.camera.jpeg
import eu.welbevan.wettercam.camera.stampedOnTop
import eu.welbevan.wettercam.data.Settings
import eu.welbevan.wettercam.data.StampEdge
import eu.welbevan.wettercam.data.WeatherReading
import eu.welbevan.wettercam.data.WeatherSourceType
import kotlin.math.ceil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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
import stubs.OpenMeteoStandIn

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp")
class ReStampScreenTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val openMeteo = OpenMeteoStandIn()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        // Written before the activity starts, so the screen reads the TOP edge from its first
        // composition.
        override fun before() { AppStart.phone(openMeteo); Settings(app).stampEdge = StampEdge.TOP }
        override fun after() = openMeteo.close()
    }).around(compose)

    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    /**
     * Waits up to 15 s for a node with exactly this text.
     */
    private fun waitFor(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }
    /**
     * Clicking starts the picker; the shadow then answers that same intent with RESULT_OK and the
     * chosen uri.
     */
    private fun pick(uri: Uri) {
        click("Foto auswählen")
        val shadow = shadowOf(compose.activity)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun reStampsPickedPhotoWithItsExifWeather() {
        // Same helper, once without EXIF weather and once with 7.3 °C in Bonn encoded by exifJson.
        val plain = jpeg(app, "plain.jpg", null)
        val wetter = jpeg(app, "wetter.jpg", exifJson(WeatherReading(7.3, "Bonn", WeatherSourceType.OPEN_METEO)))
        // "⟲" opens the re-stamp screen, then the plain photo is picked.
        click("⟲"); pick(plain)
        waitFor("Kein WetterCam-EXIF — wird ohne Temperatur gestempelt.")
        // Cancel returns to the picker step for the second photo.
        click("Abbrechen"); pick(wetter)
        waitFor("Temperatur 7,3 °C aus EXIF übernommen.")
        // The preview's bounds in window pixels, used to cut it out of the screenshot.
        val b = compose.onNodeWithContentDescription("Vorschau").fetchSemanticsNode().boundsInWindow
        val view = compose.activity.window.decorView
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        // Rounds the edges inward and trims 2 px, so the crop holds only preview pixels before
        // checking for a stamp at its top.
        assertTrue(Bitmap.createBitmap(shot, ceil(b.left).toInt(), ceil(b.top).toInt(), b.width.toInt() - 2, b.height.toInt() - 2).stampedOnTop())
        click("Speichern")
        // Saving returns to the camera screen, where "⟲" is visible again.
        waitFor("⟲")
        assertEquals("Gestempelt in Pictures/WetterCam", ShadowToast.getTextOfLatestToast())
        val insert = shadowOf(app.contentResolver).insertStatements.single()
        // Name pattern: a "WetterCam_restamp_" prefix followed by digits.
        assertTrue(insert.contentValues.getAsString(MediaColumns.DISPLAY_NAME).matches(Regex("WetterCam_restamp_\\d+\\.jpg")))
        assertEquals("Pictures/WetterCam", insert.contentValues.getAsString(MediaColumns.RELATIVE_PATH))
        // The saved file, not just the preview, carries the stamp at the top.
        assertTrue(app.contentResolver.openInputStream(insert.uri).use { BitmapFactory.decodeStream(it) }.stampedOnTop())
        click("⟲"); pick(plain)
        waitFor("Kein WetterCam-EXIF — wird ohne Temperatur gestempelt.")
        // Leaving and reopening starts at the picker step, without the previous photo.
        click("Zurück"); click("⟲")
        compose.onNodeWithText("Foto auswählen").assertExists()
    }
}
