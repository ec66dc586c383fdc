package eu.welbevan.wettercam.camera

import android.Manifest
import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import androidx.camera.video.MediaStoreOutputOptions
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.core.content.ContextCompat

/** Nimmt ein Video nach Movies/WetterCam auf, mit Ton, wenn das Mikrofon erlaubt ist. */
class VideoRecorder(private val context: Context) {

    private var recording: Recording? = null

    /** Startet die Aufnahme; [onResult] bekommt den URI der fertigen Datei oder den Fehler. */
    @SuppressLint("MissingPermission")
    fun start(videoCapture: VideoCapture<Recorder>, onResult: (Result<Uri>) -> Unit) {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, "WetterCam_${System.currentTimeMillis()}.mp4")
            put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
            put(MediaStore.MediaColumns.RELATIVE_PATH, "Movies/WetterCam")
        }
        val options = MediaStoreOutputOptions.Builder(
            context.contentResolver, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
        ).setContentValues(values).build()
        try {
            var pending = videoCapture.output.prepareRecording(context, options)
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
            ) pending = pending.withAudioEnabled()
            recording = pending.start(ContextCompat.getMainExecutor(context)) { event ->
                if (event is VideoRecordEvent.Finalize) {
                    recording = null
                    onResult(
                        if (event.hasError()) Result.failure(
                            event.cause ?: IllegalStateException("Videoaufnahme fehlgeschlagen (${event.error})"),
                        ) else Result.success(event.outputResults.outputUri),
                    )
                }
            }
        } catch (e: Exception) {
            onResult(Result.failure(e))
        }
    }

    /** Beendet eine laufende Aufnahme; ohne Aufnahme geschieht nichts. */
    fun stop() {
        recording?.stop()
        recording = null
    }
}
