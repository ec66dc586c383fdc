package eu.welbevan.wettercam.camera

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.net.Uri
import android.provider.MediaStore
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.core.content.ContextCompat
import androidx.exifinterface.media.ExifInterface
import eu.welbevan.wettercam.data.AspectRatioOption
import eu.welbevan.wettercam.data.WeatherReading
import eu.welbevan.wettercam.overlay.BrandedOverlay
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Nimmt ein Foto auf und speichert Original (mit den Wetterdaten im EXIF-UserComment), gebrandete
 * Kopie und optional das RAW-Bild unter Pictures/WetterCam.
 */
class PhotoCapturer(private val context: Context) {

    suspend fun captureAndBrand(
        imageCapture: ImageCapture,
        overlay: BrandedOverlay,
        reading: WeatherReading?,
        aspect: AspectRatioOption,
        saveRaw: Boolean,
    ): Result<CaptureOutput> = runCatching {
        val shot = File(context.cacheDir, "WetterCam_${System.currentTimeMillis()}.jpg")
        val rawUri = takePicture(imageCapture, shot, saveRaw)
        brandCaptured(shot, overlay, reading, aspect, rawUri)
    }

    /** Die Kamera schreibt das JPEG nach [shot]; mit RAW landet das DNG direkt in der Galerie. */
    private suspend fun takePicture(imageCapture: ImageCapture, shot: File, saveRaw: Boolean): Uri? =
        suspendCancellableCoroutine { cont ->
            val jpeg = ImageCapture.OutputFileOptions.Builder(shot).build()
            var rawUri: Uri? = null
            var pending = if (saveRaw) 2 else 1
            val callback = object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                    if (output.imageFormat == ImageFormat.RAW_SENSOR) rawUri = output.savedUri
                    if (--pending == 0 && cont.isActive) cont.resume(rawUri)
                }

                override fun onError(exception: ImageCaptureException) {
                    if (cont.isActive) cont.resumeWithException(exception)
                }
            }
            val executor = ContextCompat.getMainExecutor(context)
            if (saveRaw) {
                val values = galleryValues("WetterCam_${System.currentTimeMillis()}.dng", "image/x-adobe-dng", "Pictures/WetterCam/RAW")
                val raw = ImageCapture.OutputFileOptions.Builder(
                    context.contentResolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values,
                ).build()
                imageCapture.takePicture(raw, jpeg, executor, callback)
            } else {
                imageCapture.takePicture(jpeg, executor, callback)
            }
        }

    /**
     * Alles nach der Kamera: [shot] bekommt die Messung ins EXIF und wird als Original gespeichert;
     * die aufrecht gedrehte (bei 1:1 quadratisch beschnittene) Kopie wird gestempelt und mit
     * demselben EXIF daneben gespeichert.
     */
    internal suspend fun brandCaptured(
        shot: File,
        overlay: BrandedOverlay,
        reading: WeatherReading?,
        aspect: AspectRatioOption,
        rawUri: Uri?,
    ): CaptureOutput = withContext(Dispatchers.IO) {
        val stamp = System.currentTimeMillis()
        val exif = ExifInterface(shot)
        if (reading != null) {
            exif.setAttribute(ExifInterface.TAG_USER_COMMENT, exifJson(reading))
            exif.saveAttributes()
        }
        val originalUri = saveToGallery(shot, "WetterCam_$stamp.jpg")

        val loaded = BildLaden.begrenzt(context, Uri.fromFile(shot), BildLaden.EXPORT_KANTE)
            ?: error("Foto konnte nicht geladen werden")
        val upright = upright(loaded, exif.rotationDegrees)
        val framed = if (aspect.needsSquareCrop) centerSquare(upright) else upright
        val branded = overlay.render(framed, reading)

        val out = File(context.cacheDir, "WetterCam_${stamp}_stamp.jpg")
        out.outputStream().use { branded.compress(Bitmap.CompressFormat.JPEG, 92, it) }
        ExifInterface(out).apply {
            KEPT_TAGS.forEach { tag -> exif.getAttribute(tag)?.let { setAttribute(tag, it) } }
            saveAttributes()
        }
        val brandedUri = saveToGallery(out, "WetterCam_${stamp}_stamp.jpg")
        shot.delete()
        out.delete()
        CaptureOutput(brandedUri, originalUri, rawUri)
    }

    private fun saveToGallery(file: File, name: String): Uri {
        val resolver = context.contentResolver
        val uri = resolver.insert(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            galleryValues(name, "image/jpeg", "Pictures/WetterCam"),
        ) ?: error("MediaStore-Eintrag fehlgeschlagen")
        resolver.openOutputStream(uri)?.use { out -> file.inputStream().use { it.copyTo(out) } }
            ?: error("Konnte JPEG nicht schreiben")
        return uri
    }

    private fun galleryValues(name: String, mime: String, path: String) = ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, name)
        put(MediaStore.MediaColumns.MIME_TYPE, mime)
        put(MediaStore.MediaColumns.RELATIVE_PATH, path)
    }

    private companion object {
        /** Aufnahme-Daten, die die gestempelte Kopie vom Original übernimmt. */
        val KEPT_TAGS = listOf(
            ExifInterface.TAG_USER_COMMENT, ExifInterface.TAG_DATETIME, ExifInterface.TAG_DATETIME_ORIGINAL,
            ExifInterface.TAG_DATETIME_DIGITIZED, ExifInterface.TAG_OFFSET_TIME_ORIGINAL, ExifInterface.TAG_MAKE,
            ExifInterface.TAG_MODEL, ExifInterface.TAG_F_NUMBER, ExifInterface.TAG_EXPOSURE_TIME,
            ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY, ExifInterface.TAG_FOCAL_LENGTH, ExifInterface.TAG_FLASH,
            ExifInterface.TAG_WHITE_BALANCE, ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF,
            ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF,
        )
    }
}

/** Dreht das Bild um die EXIF-Drehung aufrecht. */
internal fun upright(bitmap: Bitmap, degrees: Int): Bitmap {
    if (degrees % 360 == 0) return bitmap
    val m = Matrix().apply { postRotate(degrees.toFloat()) }
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, m, true)
}

/** Die EXIF-Drehung des Bildes hinter [uri]; 0 ohne Angabe. */
internal fun exifRotation(context: Context, uri: Uri): Int =
    context.contentResolver.openInputStream(uri)?.use { ExifInterface(it).rotationDegrees } ?: 0

/** Mittiges Quadrat mit der kürzeren Kante. */
internal fun centerSquare(bitmap: Bitmap): Bitmap {
    val side = min(bitmap.width, bitmap.height)
    return Bitmap.createBitmap(bitmap, (bitmap.width - side) / 2, (bitmap.height - side) / 2, side, side)
}

/**
 * Die Messung als JSON mit den Schlüsseln, die [ReStamper.readReading] liest; fehlende Werte
 * entfallen. EXIF speichert den Kommentar als ASCII, darum stehen andere Zeichen als \u-Escapes.
 */
internal fun exifJson(r: WeatherReading): String = JSONObject()
    .put("tempC", r.temperatureC).put("location", r.locationLabel).put("source", r.source.name)
    .put("ts", r.timestampMillis).putOpt("dew", r.dewPointC).putOpt("hum", r.humidityPct)
    .putOpt("code", r.weatherCode).putOpt("wind", r.windSpeedKmh).putOpt("wdir", r.windDirDeg)
    .putOpt("rain", r.precipitationMm).putOpt("app", r.apparentC).putOpt("press", r.pressureHpa)
    .putOpt("cloud", r.cloudPct).putOpt("gust", r.gustKmh).putOpt("cemoji", r.conditionEmoji)
    .putOpt("uv", r.uvIndexMax).putOpt("sunrise", r.sunriseHm).putOpt("sunset", r.sunsetHm)
    .putOpt("tmax", r.tempMaxC).putOpt("tmin", r.tempMinC)
    .toString()
    .map { if (it.code < 128) it.toString() else "\\u%04x".format(it.code) }
    .joinToString("")
