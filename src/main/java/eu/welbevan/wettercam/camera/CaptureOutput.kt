package eu.welbevan.wettercam.camera

import android.net.Uri

/**
 * Ergebnis einer WetterCam-Aufnahme: das gebrandete Bild ([brandedUri]),
 * das Originalfoto ([originalUri]) und optional das RAW-Bild ([rawUri]),
 * sonst null.
 */
data class CaptureOutput(
    val brandedUri: Uri,
    val originalUri: Uri,
    val rawUri: Uri? = null
)
