/*
 * Tests ReStamper on white 400×300 JPEGs made in the cache. readReading accepts only a UserComment
 * written by exifJson, and reStamp inserts one stamped copy through the content resolver after
 * turning the photo upright by its EXIF orientation. stampedOnTop finds a top-edge band from the
 * red channel of the centre column.
 */
package eu.welbevan.wettercam.camera

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore.MediaColumns
import androidx.exifinterface.media.ExifInterface
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import eu.welbevan.wettercam.data.StampEdge
import eu.welbevan.wettercam.data.WeatherReading
import eu.welbevan.wettercam.data.WeatherSourceType
import eu.welbevan.wettercam.overlay.BrandedOverlay
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** A white 400×300 JPEG in the cache, with [comment] as its EXIF UserComment when given. */
internal fun jpeg(context: Context, name: String, comment: String?): Uri {
    val file = File(context.cacheDir, name)
    file.outputStream().use {
        Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
            .compress(Bitmap.CompressFormat.JPEG, 95, it)
    }
    // A null comment writes no UserComment at all, which gives a photo that carries no reading.
    if (comment != null) ExifInterface(file).apply { setAttribute(ExifInterface.TAG_USER_COMMENT, comment); saveAttributes() }
    return Uri.fromFile(file)
}

/** The stamp band sits on the top edge of a white photo: dark at the top, white at the bottom. */
internal fun Bitmap.stampedOnTop() =
    Color.red(getPixel(width / 2, 1)) < 120 && Color.red(getPixel(width / 2, height - 2)) > 200

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReStamperTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val stamper = ReStamper(app)

    @Test
    fun readReadingTakesOnlyWetterCamExif() = runBlocking {
        val reading = WeatherReading(
            7.3, "Köln/Altstadt", WeatherSourceType.HOME_ASSISTANT, 1_700_000_000_000L,
            humidityPct = 80, windSpeedKmh = 12.5, windDirDeg = 250, conditionEmoji = "🌧", sunriseHm = "05:18", tempMinC = -1.5,
        )
        // A matching comment yields the reading and true. Free text and a missing comment both
        // yield null and false, so other EXIF comments are not taken for readings.
        assertEquals(ReStamper.FoundReading(reading, true), stamper.readReading(jpeg(app, "w.jpg", exifJson(reading))))
        assertEquals(ReStamper.FoundReading(null, false), stamper.readReading(jpeg(app, "t.jpg", "Urlaub am Meer")))
        assertEquals(ReStamper.FoundReading(null, false), stamper.readReading(jpeg(app, "n.jpg", null)))
    }

    @Test
    fun reStampWithoutReadingSavesStampedCopy() = runBlocking {
        // A null reading still produces a stamped copy. getOrThrow fails the test if reStamp
        // returned a failure.
        val uri = stamper.reStamp(jpeg(app, "p.jpg", null), BrandedOverlay(edge = StampEdge.TOP), null).getOrThrow()
        // single() also checks that exactly one row was inserted into the media store.
        val values = shadowOf(app.contentResolver).insertStatements.single().contentValues
        assertTrue(values.getAsString(MediaColumns.DISPLAY_NAME).matches(Regex("WetterCam_restamp_\\d+\\.jpg")))
        assertEquals("Pictures/WetterCam", values.getAsString(MediaColumns.RELATIVE_PATH))
        val out = app.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }
        // The copy keeps the source size of 400×300, and the band is dark at y 1 while white
        // remains at y 298.
        assertEquals(listOf(400, 300, true), listOf(out.width, out.height, out.stampedOnTop()))
    }

    @Test
    fun reStampTurnsPhotoUprightByItsExifOrientation() = runBlocking {
        val photo = jpeg(app, "r.jpg", null)
        // The Uri from jpeg is a file Uri, so its path lets ExifInterface edit the file in place.
        ExifInterface(photo.path!!).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString()); saveAttributes()
        }
        val uri = stamper.reStamp(photo, BrandedOverlay(edge = StampEdge.TOP), null).getOrThrow()
        val out = app.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }
        // ROTATE_90 swaps the sides to 300×400, and the band still sits on the top edge of the
        // turned image, so the turn happens before stamping.
        assertEquals(listOf(300, 400, true), listOf(out.width, out.height, out.stampedOnTop()))
    }
}
