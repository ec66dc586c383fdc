/*
 * Renders BrandedOverlay stamps onto a uniform grey 2000×1600 bitmap, and renders the Compose
 * PreviewOverlay, then checks where each part landed by searching pixel rectangles for exact
 * colours. `stamp` builds an overlay with per-test overrides. `has` reads a rectangle. `inBand`
 * and `above` narrow that search to one half of the stamp band or of the area above it. Native
 * graphics mode lets Robolectric rasterise real text and shapes, so the pixel checks see what the
 * overlay actually painted.
 */
package eu.welbevan.wettercam.overlay

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import eu.welbevan.wettercam.data.AspectRatioOption
import eu.welbevan.wettercam.data.BrandMode
import eu.welbevan.wettercam.data.ExtrasPosition
import eu.welbevan.wettercam.data.LogoSide
import eu.welbevan.wettercam.data.StampEdge
import eu.welbevan.wettercam.data.WeatherField
import eu.welbevan.wettercam.data.WeatherReading
import eu.welbevan.wettercam.data.WeatherSourceType
import eu.welbevan.wettercam.data.tempColor
import eu.welbevan.wettercam.ui.PreviewConfig
import eu.welbevan.wettercam.ui.PreviewOverlay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * Exact ARGB values the tests look for. A rectangle counts only if some pixel matches exactly, so
 * blended glyph edges never count and solid glyph interiors do.
 */
private const val INK = 0xFFE7E1D6.toInt()
private const val SUB = 0xFFB8B2A6.toInt()
private const val ACCENT = 0xFF98C218.toInt()

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StampTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    // Fixed reading at 30 °C with humidity and pressure set, so both extras fields requested by
    // `stamp` have values to draw.
    private val reading = WeatherReading(30.0, "Köln", WeatherSourceType.OPEN_METEO, 1_750_000_000_000L, humidityPct = 60, pressureHpa = 1013.0)
    // The colour the overlay should give the 30 °C temperature; it is searched for in the band to
    // find the temperature text.
    private val temp = tempColor(30.0)
    private val grey = Color.rgb(120, 120, 120)
    // Every rectangle in the helpers below is in this bitmap's 2000×1600 coordinates.
    private val photo = Bitmap.createBitmap(IntArray(2000 * 1600) { grey }, 2000, 1600, Bitmap.Config.ARGB_8888)
    // A solid magenta logo, so any magenta pixel in the output proves the logo was drawn.
    private val logo = Bitmap.createBitmap(IntArray(40 * 20) { Color.MAGENTA }, 40, 20, Bitmap.Config.ARGB_8888)

    // Defaults give the full stamp: logo plus text, logo on the left, bottom band, extras on the
    // right, with humidity and pressure. `withLogo = false` passes no logo bitmap, and `r = null`
    // renders without weather.
    private fun stamp(
        mode: BrandMode = BrandMode.BOTH, side: LogoSide = LogoSide.LEFT, edge: StampEdge = StampEdge.BOTTOM,
        position: ExtrasPosition = ExtrasPosition.RIGHT, withLogo: Boolean = true, r: WeatherReading? = reading,
    ) = BrandedOverlay(null, logo.takeIf { withLogo }, "muster|MARKE", mode, 1f, edge, side,
        listOf(WeatherField.HUMIDITY, WeatherField.PRESSURE), position).render(photo, r)

    // Checks the half-open rectangle [x0, x1) × [y0, y1), read with a stride of its own width. For
    // example, the bottom-left band (0, 1312, 1000, 1600) reads 1000 × 288 = 288 000 pixels. The
    // rectangle must lie inside the bitmap, or getPixels throws.
    private fun Bitmap.has(color: Int, x0: Int, y0: Int, x1: Int, y1: Int): Boolean {
        val px = IntArray((x1 - x0) * (y1 - y0))
        getPixels(px, 0, x1 - x0, x0, y0, x1 - x0, y1 - y0)
        return color in px
    }

    /** In the band (the bottom 18 %), on the left or the right half. */
    private fun Bitmap.inBand(color: Int, left: Boolean, top: Boolean = false) =
        has(color, if (left) 0 else 1000, if (top) 0 else 1312, if (left) 1000 else 2000, if (top) 288 else 1600)

    // Rows 300 until 1300 lie below a top band (0–288) and above a bottom band (1312–1600), so
    // only content outside both bands is found here.
    private fun Bitmap.above(color: Int, left: Boolean) = has(color, if (left) 0 else 1000, 300, if (left) 1000 else 2000, 1300)

    @Test
    fun stampDrawsBandBrandPlaceTemperatureDateAndExtras() {
        // Default stamp: band at the bottom, brand and logo on the left, weather on the right,
        // extras column on the right.
        val out = stamp()
        // The top centre keeps the photo's grey, so the stamp paints only its band.
        assertEquals(grey, out.getPixel(1000, 100))
        // The bottom row is dark, which shows the band is laid over the photo there.
        assertTrue(Color.red(out.getPixel(1000, 1599)) < 60)
        assertTrue(out.inBand(Color.MAGENTA, left = true) && out.inBand(INK, left = true) && out.inBand(SUB, left = true))
        assertTrue(out.inBand(temp, left = false) && out.inBand(ACCENT, left = false) && out.inBand(SUB, left = false))
        // The halves are exclusive: no logo on the weather side and no temperature colour on the
        // brand side.
        assertTrue(!out.inBand(Color.MAGENTA, left = false) && !out.inBand(temp, left = true))
        assertTrue(out.above(INK, left = false) && !out.above(INK, left = true))
        // place and source under the brand: "X · Unterwegs" in the mono face, from the margin (5 % = 80 px)
        val place = stamp(r = reading.copy(locationLabel = "X"))
        // Scans leftward from the middle for the first column holding SUB in rows 1495–1560. That
        // column is the right end of the place line.
        val end = (1000 downTo 0).first { x -> place.has(SUB, x, 1495, x + 1, 1560) }
        // 2.8 × 16 = 44.8 px text size; measures the same label in the platform monospace face for
        // comparison.
        val width = Paint().apply { typeface = Typeface.MONOSPACE; textSize = 2.8f * 16 }.measureText("X · Unterwegs")
        // The expected end is the 80 px margin plus the label width, within 20 px.
        assertEquals(80 + width, end.toFloat(), 20f)

        // A transparent render with only a logo: the photo area stays fully transparent, while the
        // band is mostly opaque and still carries the weather.
        val clear = BrandedOverlay(null, logo).renderTransparent(2000, 1600, reading)
        assertEquals(0, Color.alpha(clear.getPixel(1000, 100)))
        assertTrue(Color.alpha(clear.getPixel(1000, 1599)) > 150)
        assertTrue(clear.inBand(temp, left = false) && clear.inBand(ACCENT, left = false))
    }

    @Test
    fun brandModeSideEdgeAndExtrasPositionPlaceTheParts() {
        // LOGO mode shows the logo and no brand text; TEXT mode shows the reverse.
        stamp(mode = BrandMode.LOGO).let { assertTrue(it.inBand(Color.MAGENTA, true) && !it.inBand(INK, true)) }
        stamp(mode = BrandMode.TEXT).let { assertTrue(!it.inBand(Color.MAGENTA, true) && it.inBand(INK, true)) }
        // LOGO mode without a logo bitmap still draws the brand text, so the brand never
        // disappears.
        stamp(mode = BrandMode.LOGO, withLogo = false).let { assertTrue(it.inBand(INK, true)) }
        // LogoSide.RIGHT swaps the halves: logo on the right, temperature and accent on the left.
        stamp(side = LogoSide.RIGHT).let {
            assertTrue(it.inBand(Color.MAGENTA, false) && it.inBand(temp, true) && it.inBand(ACCENT, true))
            assertTrue(!it.inBand(temp, false) && !it.inBand(ACCENT, false))
        }
        // TOP edge: the bottom row stays grey, the top row is dark, and the accent sits in the top
        // band. With extras OFF, no INK appears anywhere from row 300 down.
        stamp(edge = StampEdge.TOP, position = ExtrasPosition.OFF).let {
            assertEquals(grey, it.getPixel(1000, 1599))
            assertTrue(Color.red(it.getPixel(1000, 0)) < 60 && it.inBand(ACCENT, false, top = true))
            assertTrue(!it.has(INK, 0, 300, 2000, 1600))
        }
        // Extras on the LEFT move the column to the left half above the band.
        stamp(position = ExtrasPosition.LEFT).let { assertTrue(it.above(INK, true) && !it.above(INK, false)) }
        // TOP and BOTTOM take the default fields in a row; the others go to a column on the right
        stamp(position = ExtrasPosition.TOP).let { assertTrue(it.has(INK, 0, 0, 1500, 200) && it.above(INK, false)) }
        // Without a reading there is no temperature, accent or SUB text anywhere in the band, and
        // no extras.
        stamp(r = null).let {
            assertTrue(!it.inBand(temp, false) && !it.inBand(ACCENT, false) && !it.has(SUB, 0, 1312, 2000, 1600))
            assertTrue(!it.above(INK, true) && !it.above(INK, false))
        }
    }

    // Draws the activity's content view into a bitmap in software, so composed pixels can be
    // inspected.
    private fun screen(): Bitmap {
        val view = compose.activity.findViewById<android.view.View>(android.R.id.content)!!
        return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }

    @Test
    fun previewOverlayDrawsTheStampInsideTheAspectMask() {
        // Compose state, so setting it to false later recomposes the overlay without the mask.
        var mask by mutableStateOf(true)
        // Square aspect, stamp at the bottom, logo on the left, LOGO mode with no logo, so the
        // brand falls back to text (INK), as in the overlay test above.
        val config = PreviewConfig(
            StampEdge.BOTTOM, LogoSide.LEFT, AspectRatioOption.SQUARE_1_1, null, "muster|MARKE", BrandMode.LOGO, 1f,
            listOf(WeatherField.HUMIDITY), ExtrasPosition.RIGHT, 1f, false,
        )
        compose.setContent {
            Box(Modifier.fillMaxSize().background(androidx.compose.ui.graphics.Color.White)) { PreviewOverlay(config, reading, drawMask = mask) }
        }
        val shot = screen()
        val (w, h) = shot.width to shot.height
        // Example: a 1000×1600 view gives a 1000×1000 crop starting at row (1600 − 1000) / 2 =
        // 300.
        val top = (h - w) / 2 // the 1:1 crop in a portrait view
        // Above the crop the mask dims the white background to a mid value, neither white nor
        // black.
        assertTrue(Color.red(shot.getPixel(w / 2, top / 2)) in 100..150)
        // Inside the crop, away from the stamp, the white background shows through, so only the
        // mask and the stamp are drawn.
        assertEquals(Color.WHITE, shot.getPixel(w / 10, top + w / 2))
        // The stamp band is the crop's bottom 18 % (from w × 82 / 100); the temperature sits in
        // its right half.
        assertTrue(shot.has(ACCENT, 0, top, w, top + w) && shot.has(temp, w / 2, top + w * 82 / 100, w, top + w))
        assertTrue(shot.has(INK, 0, top + w * 82 / 100, w / 2, top + w) && shot.has(INK, w / 2, top, w, top + w * 82 / 100))
        // Nothing of the stamp leaks below the square crop.
        assertTrue(!shot.has(ACCENT, 0, top + w, w, h))
        mask = false
        compose.waitForIdle()
        // Without the mask the area above the crop is plain white.
        assertEquals(Color.WHITE, screen().getPixel(w / 2, top / 2))
    }
}
