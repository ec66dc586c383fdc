package eu.welbevan.wettercam.camera

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore

import androidx.exifinterface.media.ExifInterface

import eu.welbevan.wettercam.data.WeatherReading
import eu.welbevan.wettercam.data.WeatherSourceType
import eu.welbevan.wettercam.overlay.BrandedOverlay

import java.io.ByteArrayOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Re-Stamp-Modus: rendert Overlays neu auf ein vorhandenes Bild.
 * Liest die Wetterdaten als JSON aus dem EXIF-UserComment.
 */
class ReStamper(private val context: Context) {

    /** Ergebnis von [readReading]; [hadExif] ist true, wenn WetterCam-Daten gefunden wurden. */
    data class FoundReading(
        val reading: WeatherReading?,
        val hadExif: Boolean
    )

    /**
     * Liest die im JPEG hinterlegten Wetterdaten aus [source].
     * Wenn das Bild keine WetterCam-Daten enthält, wird [hadExif] = false gesetzt.
     */
    suspend fun readReading(source: Uri): FoundReading = withContext(Dispatchers.IO) {
        /**
         * Any failure, such as a comment that is not JSON or lacks "tempC", is reported as hadExif
         * = false, the same as a plain photo.
         */
        runCatching {
            val input = context.contentResolver.openInputStream(source)
                ?: return@runCatching FoundReading(null, false)
            input.use { stream ->
                val exif = ExifInterface(stream)
                val userComment = exif.getAttribute(ExifInterface.TAG_USER_COMMENT)
                    ?: return@runCatching FoundReading(null, false)

                val json = JSONObject(userComment)
                val reading = WeatherReading(
                    temperatureC = json.getDouble("tempC"),
                    locationLabel = json.optString("location", "Standort"),
                    source = runCatching {
                        // An empty or unknown "source" makes valueOf throw; the reading then falls
                        // back to OPEN_METEO instead of failing.
                        WeatherSourceType.valueOf(json.optString("source"))
                    }.getOrElse { WeatherSourceType.OPEN_METEO },
                    timestampMillis = json.optLong("ts", System.currentTimeMillis()),
                    dewPointC = json.dOrNull("dew"),
                    humidityPct = json.iOrNull("hum"),
                    weatherCode = json.iOrNull("code"),
                    windSpeedKmh = json.dOrNull("wind"),
                    windDirDeg = json.iOrNull("wdir"),
                    precipitationMm = json.dOrNull("rain"),
                    apparentC = json.dOrNull("app"),
                    pressureHpa = json.dOrNull("press"),
                    cloudPct = json.iOrNull("cloud"),
                    gustKmh = json.dOrNull("gust"),
                    conditionEmoji = json.optString("cemoji").takeIf { it.isNotBlank() },
                    uvIndexMax = json.dOrNull("uv"),
                    sunriseHm = json.optString("sunrise").takeIf { it.isNotBlank() },
                    sunsetHm = json.optString("sunset").takeIf { it.isNotBlank() },
                    tempMaxC = json.dOrNull("tmax"),
                    tempMinC = json.dOrNull("tmin")
                )
                FoundReading(reading, true)
            }
        }.getOrElse {
            FoundReading(null, false)
        }
    }

    /**
     * Rendert [overlay] mit [reading] auf das Bild von [source] und speichert
     * das Ergebnis in der Galerie. Rückgabe ist der erzeugte MediaStore-URI.
     */
    suspend fun reStamp(
        source: Uri,
        overlay: BrandedOverlay,
        reading: WeatherReading?
    ): Result<Uri> = withContext(Dispatchers.IO) {
        runCatching {
            // Decoding is capped at EXPORT_KANTE so the composed image fits in memory and is turned
            // upright by the EXIF orientation, since the copy keeps no EXIF; a null load fails the Result.
            val base = BildLaden.begrenzt(context, source, BildLaden.EXPORT_KANTE)
                ?.let { upright(it, exifRotation(context, source)) }
                ?: throw IllegalStateException("Bild konnte nicht geladen werden")

            val composed = try {
                overlay.render(base, reading)
            } catch (e: OutOfMemoryError) {
                // runCatching would catch the error anyway; rethrowing gives the failed Result a
                // readable message.
                throw IllegalStateException("Bild ist zu groß für den Speicher")
            } finally {
                // base is recycled even when render throws, so composed must not be the same
                // bitmap as base.
                base.recycle()
            }

            // The millisecond timestamp keeps repeated re-stamps from sharing a file name.
            saveToGallery(composed, "WetterCam_restamp_${System.currentTimeMillis()}.jpg")
        }
    }

    private fun saveToGallery(bitmap: Bitmap, name: String): Uri {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
            // Files land under Pictures/WetterCam in shared storage.
            put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/WetterCam")
        }
        val resolver = context.contentResolver
        // insert returns null when the entry cannot be created; that fails the Result via error.
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            ?: error("MediaStore-Eintrag fehlgeschlagen")
        resolver.openOutputStream(uri)?.use { out ->
            val buffer = ByteArrayOutputStream()
            // JPEG quality 92; the whole file is built in memory and written in one call.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 92, buffer)
            out.write(buffer.toByteArray())
        } ?: error("Konnte JPEG nicht schreiben")
        return uri
    }
}

/** Liest ein Double-Feld nur aus, wenn es vorhanden, nicht null und keine NaN ist. */
private fun JSONObject.dOrNull(key: String): Double? =
    if (has(key) && !isNull(key)) optDouble(key).takeIf { !it.isNaN() } else null

/** Liest ein Int-Feld nur aus, wenn es vorhanden und nicht null ist. */
private fun JSONObject.iOrNull(key: String): Int? =
    if (has(key) && !isNull(key)) optInt(key) else null
