package eu.welbevan.wettercam.ui

import android.graphics.Bitmap
import android.net.Uri
import eu.welbevan.wettercam.data.WeatherReading

/**
 * State of the re-stamp flow.
 *  - Loading: the photo is being read
 *  - Loaded: photo readable, with or without EXIF (see hadExif)
 *  - Saving: writing
 */
sealed interface ReStampState {
    data object Idle : ReStampState
    data object Loading : ReStampState
    /**
     * previewBitmap and reading are nullable, so a Loaded photo may lack a preview or a weather
     * reading.
     */
    data class Loaded(
        val source: Uri,
        val previewBitmap: Bitmap?,
        val reading: WeatherReading?,
        val hadExif: Boolean,
    ) : ReStampState
    data object Saving : ReStampState
}
