/*
 * Checks the pixel rules for camera photos by tracing a four-colour test image through them:
 * upright turns by an EXIF angle and centerSquare crops the middle square. It also runs exifJson
 * and ReStamper.readReading as a round trip through a JPEG's UserComment.
 */
package eu.welbevan.wettercam.camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import eu.welbevan.wettercam.data.WeatherReading
import eu.welbevan.wettercam.data.WeatherSourceType
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoRulesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /** [w]×[h] in quarters: red top left, green top right, blue bottom left, yellow bottom right. */
    private fun quarters(w: Int, h: Int) = Bitmap.createBitmap(IntArray(w * h) { i ->
        val right = i % w >= w / 2
        // Pixel i sits at column i % w and row i / w. With w = 40, columns 20 and up count as
        // right, and rows below h / 2 count as top.
        if (i / w < h / 2) (if (right) Color.GREEN else Color.RED) else (if (right) Color.YELLOW else Color.BLUE)
    }, w, h, Bitmap.Config.ARGB_8888)

    /**
     * Samples one pixel in from each corner, in the order top left, top right, bottom left, bottom
     * right, which is the order of the expected lists.
     */
    private fun Bitmap.corners() = listOf(getPixel(1, 1), getPixel(width - 2, 1), getPixel(1, height - 2), getPixel(width - 2, height - 2))

    @Test
    fun uprightTurnAndCentredSquare() {
        val shot = quarters(40, 20)
        assertSame(shot, upright(shot, 0))
        assertSame(shot, upright(shot, 360))
        val r = Color.RED; val g = Color.GREEN; val b = Color.BLUE; val y = Color.YELLOW
        // the EXIF turn is clockwise: 90 brings the left edge to the top
        mapOf(90 to listOf(b, r, y, g), 180 to listOf(y, b, g, r), 270 to listOf(g, y, r, b)).forEach { (deg, corners) ->
            val turned = upright(shot, deg)
            // A 40×20 shot turned by 90 or 270 becomes 20 wide. Only 180 keeps the width of 40.
            assertEquals("$deg°", if (deg == 180) 40 else 20, turned.width)
            // At 90 the old bottom-left blue lands top left, and the old top-left red lands top
            // right.
            assertEquals("$deg°", corners, turned.corners())
        }
        val wide = centerSquare(quarters(40, 20))
        assertEquals(20 to 20, wide.width to wide.height)
        assertEquals(listOf(r, g, b, y), wide.corners())
        // Output x 9 comes from source column 19, the last red one. Output x 10 comes from column
        // 20, the first green one.
        assertEquals(Color.RED, wide.getPixel(9, 5)) // the middle 20 columns: 10..29
        assertEquals(Color.GREEN, wide.getPixel(10, 5))
        val tall = centerSquare(quarters(20, 40))
        assertEquals(20 to 20, tall.width to tall.height)
        // The tall crop keeps rows 10..29, so output y 9 is still red and y 10 is the first blue
        // row.
        assertEquals(Color.RED, tall.getPixel(5, 9))
        assertEquals(Color.BLUE, tall.getPixel(5, 10))
    }

    @Test
    fun exifJsonRoundTripKeepsEveryKeyAndLeavesOutNulls() {
        val full = WeatherReading(
            -3.5, "Köln/Altstadt-Nord", WeatherSourceType.HOME_ASSISTANT, 1_750_000_000_123L, 1.2, 80, 61, 12.5, 250,
            0.4, -6.0, 1013.2, 90, 30.1, "🌧️", 2.0, "05:18", "21:52", 4.0, -7.5,
        )
        val bare = WeatherReading(21.4, "Ort", WeatherSourceType.OPEN_METEO, 1L)
        val keys = "tempC location source ts dew hum code wind wdir rain app press cloud gust cemoji uv sunrise sunset tmax tmin"
        assertEquals(keys.split(" ").toSet(), JSONObject(exifJson(full)).keys().asSequence().toSet())
        assertEquals(setOf("tempC", "location", "source", "ts"), JSONObject(exifJson(bare)).keys().asSequence().toSet())
        // Every character is ASCII, yet the umlaut and the emoji come back intact below, so they
        // are written as escapes.
        assertTrue(exifJson(full).all { it.code < 128 })
        for (reading in listOf(full, bare)) {
            val jpeg = File(context.cacheDir, "exif.jpg")
            jpeg.outputStream().use { quarters(8, 8).compress(Bitmap.CompressFormat.JPEG, 90, it) }
            ExifInterface(jpeg).apply { setAttribute(ExifInterface.TAG_USER_COMMENT, exifJson(reading)); saveAttributes() }
            // The same cache file is overwritten on each pass. Whole-reading equality shows that
            // the long timestamp and the negative values survive the trip.
            assertEquals(reading, runBlocking { ReStamper(context).readReading(Uri.fromFile(jpeg)) }.reading)
        }
    }
}
