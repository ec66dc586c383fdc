package eu.welbevan.wettercam.camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import kotlin.math.max

/**
 * Lädt ein Bild aus einem URI mit begrenzter Kantenlänge.
 *
 * Geskaltes Laden: [begrenzt] liest erst die Maße und dekodiert dann mit einem
 * Zweierpotenz-Teiler, bis die längste Kante höchstens `maxKante` beträgt.
 * Liefert null, wenn das Bild nicht gelesen werden kann oder der Speicher nicht reicht.
 */
object BildLaden {

    /** Export-Obergrenze der längsten Kante. */
    const val EXPORT_KANTE = 6144
    /** Obergrenze der längsten Kante für die Vorschau. */
    const val VORSCHAU_KANTE = 2048

    fun begrenzt(context: Context, uri: Uri, maxKante: Int): Bitmap? {
        // The first pass only fills outWidth and outHeight; no pixels are decoded.
        val optionen = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri)
            ?.use { BitmapFactory.decodeStream(it, null, optionen) }
        if (optionen.outWidth <= 0 || optionen.outHeight <= 0) return null
        var groesse = max(optionen.outWidth, optionen.outHeight)

        var teiler = 1
        // Example: longest edge 8000, maxKante 2048: 4000 is too large, 2000 fits, so teiler = 4.
        while (groesse / teiler > maxKante) teiler *= 2

        val laden = BitmapFactory.Options().apply { inSampleSize = teiler }
        return try {
            // The first stream was consumed, so the URI is opened again for the real decode.
            context.contentResolver.openInputStream(uri)
                ?.use { BitmapFactory.decodeStream(it, null, laden) }
        } catch (e: OutOfMemoryError) {
            null
        }
    }
}
