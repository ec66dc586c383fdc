/*
 * Keeps the camera and stamp settings as observable state flows and writes each change to Settings
 * first, so the setting is stored as well as shown. It also holds the last weather reading from
 * WeatherRepository in a cache, filled by preloadReading. Photo capture, video branding and
 * re-stamping all stamp with that cached reading, not one measured at the moment of the shot.
 * Photo capture is guarded by the busy flag, a video is branded once its recording stops, and
 * re-stamping moves through Idle, Loading, Loaded, Saving and back to Idle. Every overlay is built
 * from Settings at the moment it is used, so a changed setting applies to the next capture.
 */
package eu.welbevan.wettercam.ui

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.net.Uri

import androidx.camera.core.ImageCapture
import androidx.camera.video.Recorder
import androidx.camera.video.VideoCapture
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import eu.welbevan.wettercam.camera.BildLaden
import eu.welbevan.wettercam.camera.CaptureOutput
import eu.welbevan.wettercam.camera.PhotoCapturer
import eu.welbevan.wettercam.camera.ReStamper
import eu.welbevan.wettercam.camera.VideoBrander
import eu.welbevan.wettercam.camera.VideoRecorder
import eu.welbevan.wettercam.camera.exifRotation
import eu.welbevan.wettercam.camera.upright
import eu.welbevan.wettercam.data.AspectRatioOption
import eu.welbevan.wettercam.data.CaptureMode
import eu.welbevan.wettercam.data.FlashMode
import eu.welbevan.wettercam.data.FocusMode
import eu.welbevan.wettercam.data.Settings
import eu.welbevan.wettercam.data.SourceMode
import eu.welbevan.wettercam.data.WeatherField
import eu.welbevan.wettercam.data.WeatherReading
import eu.welbevan.wettercam.data.WeatherRepository
import eu.welbevan.wettercam.data.WeatherResult
import eu.welbevan.wettercam.data.WeatherSourceType
import eu.welbevan.wettercam.overlay.BrandedOverlay

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class CameraViewModel(app: Application) : AndroidViewModel(app) {

    private val settings = Settings(app)
    private val repo = WeatherRepository(app, settings)
    /**
     * The font is loaded once; if it cannot be loaded, the typeface is null and overlays get a
     * null font instead of the view model failing to construct.
     */
    private val typeface: Typeface? = try {
        Typeface.createFromAsset(app.assets, "fonts/SpaceMono-Bold.ttf")
    } catch (e: Throwable) {
        null
    }
    private val capturer = PhotoCapturer(app)
    private val reStamper = ReStamper(app)
    private val videoRecorder = VideoRecorder(app)
    private val videoBrander = VideoBrander(app)

    // Letzte geladene Messung (bildet die Live-Vorschau).
    private var cachedReading: WeatherReading? = null

    /**
     * The initial values here and below are read from Settings once, when the view model is built;
     * each setter then writes Settings before the flow so the two stay in step.
     */
    private val _mode = MutableStateFlow(settings.mode)
    val mode: StateFlow<SourceMode> = _mode.asStateFlow()

    private val _activeSource = MutableStateFlow<WeatherSourceType?>(null)
    val activeSource: StateFlow<WeatherSourceType?> = _activeSource.asStateFlow()

    private val _lastTempLabel = MutableStateFlow<String?>(null)
    val lastTempLabel: StateFlow<String?> = _lastTempLabel.asStateFlow()

    private val _sourceNotice = MutableStateFlow<String?>(null)
    val sourceNotice: StateFlow<String?> = _sourceNotice.asStateFlow()

    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    private val _haEnabled = MutableStateFlow(settings.homeAssistantEnabled)
    val haEnabled: StateFlow<Boolean> = _haEnabled.asStateFlow()

    /**
     * This works only because settings is declared above, since Kotlin runs property initializers
     * from top to bottom.
     */
    private val _preview = MutableStateFlow(currentPreviewConfig())
    val preview: StateFlow<PreviewConfig> = _preview.asStateFlow()

    private val _flashMode = MutableStateFlow(settings.flashMode)
    val flashMode: StateFlow<FlashMode> = _flashMode.asStateFlow()

    private val _focusMode = MutableStateFlow(settings.focusMode)
    val focusMode: StateFlow<FocusMode> = _focusMode.asStateFlow()

    private val _manualFocus = MutableStateFlow(settings.manualFocus)
    val manualFocus: StateFlow<Float> = _manualFocus.asStateFlow()

    private val _zoomRatio = MutableStateFlow(settings.zoomRatio)
    val zoomRatio: StateFlow<Float> = _zoomRatio.asStateFlow()

    /**
     * The capture mode is not persisted, so every new view model starts in PHOTO.
     */
    private val _captureMode = MutableStateFlow(CaptureMode.PHOTO)
    val captureMode: StateFlow<CaptureMode> = _captureMode.asStateFlow()

    private val _recording = MutableStateFlow(false)
    val recording: StateFlow<Boolean> = _recording.asStateFlow()

    private val _brandingVideo = MutableStateFlow(false)
    val brandingVideo: StateFlow<Boolean> = _brandingVideo.asStateFlow()

    private val _reStamp = MutableStateFlow<ReStampState>(ReStampState.Idle)
    val reStamp: StateFlow<ReStampState> = _reStamp.asStateFlow()

    /** Stempel aus den aktuellen Einstellungen. */
    private fun buildOverlay(): BrandedOverlay = BrandedOverlay(
        monoTypeface = typeface,
        logo = loadLogo(),
        brandText = settings.brandText,
        brandMode = settings.brandMode,
        logoScale = settings.logoScale,
        edge = settings.stampEdge,
        logoSide = settings.logoSide,
        extrasFields = WeatherField.entries.filter { it.id in settings.weatherFieldIds },
        extrasPosition = settings.extrasPosition,
        extrasScale = settings.extrasScale,
    )

    /**
     * The logo is decoded again on every buildOverlay call; a blank URI gives no logo, and any
     * error while opening or decoding also gives null, so the stamp is drawn without a logo.
     */
    private fun loadLogo(): Bitmap? {
        val uri = settings.logoUri
        if (uri.isBlank()) return null
        return try {
            getApplication<Application>().contentResolver.openInputStream(Uri.parse(uri))
                ?.use { BitmapFactory.decodeStream(it) }
        } catch (e: Throwable) {
            null
        }
    }

    private fun currentPreviewConfig() = PreviewConfig(
        edge = settings.stampEdge,
        logoSide = settings.logoSide,
        aspect = settings.aspectRatio,
        logoUri = settings.logoUri.ifBlank { null },
        brandText = settings.brandText,
        brandMode = settings.brandMode,
        logoScale = settings.logoScale,
        extrasFields = WeatherField.entries.filter { it.id in settings.weatherFieldIds },
        extrasPosition = settings.extrasPosition,
        extrasScale = settings.extrasScale,
        saveRaw = settings.saveRaw,
    )

    /**
     * After the mode is persisted, the active source is resolved again and the reading is fetched
     * again, so the cache no longer holds a reading taken under the previous mode.
     */
    fun setMode(m: SourceMode) {
        settings.mode = m
        _mode.value = m
        refreshActiveSource()
        preloadReading()
    }

    /**
     * Only the aspect ratio changes, but the whole preview config is rebuilt from Settings.
     */
    fun setAspect(a: AspectRatioOption) {
        settings.aspectRatio = a
        _preview.value = currentPreviewConfig()
    }

    fun cycleFlash() {
        // The next flash mode is computed from the persisted value, not from the flow.
        val next = settings.flashMode.next()
        settings.flashMode = next
        _flashMode.value = next
    }

    fun setFocusMode(m: FocusMode) {
        settings.focusMode = m
        _focusMode.value = m
    }

    fun setZoomRatio(v: Float) {
        settings.zoomRatio = v
        _zoomRatio.value = v
    }

    fun setManualFocus(v: Float) {
        // Values are clamped to 0..1, so 1.3 is stored and published as 1.0 and -0.2 as 0.0.
        val value = v.coerceIn(0f, 1f)
        settings.manualFocus = value
        _manualFocus.value = value
    }

    /**
     * Re-reads values that may have changed in Settings outside this view model. The active source
     * is resolved asynchronously, so activeSource stays null until the first resolve finishes.
     */
    fun refreshActiveSource() {
        _haEnabled.value = settings.homeAssistantEnabled
        _mode.value = settings.mode
        _preview.value = currentPreviewConfig()
        viewModelScope.launch {
            _activeSource.value = repo.resolveActiveSourceType()
        }
    }

    /** Misst vor der Auslösung vor, damit die Vorschau direkt zeigt. */
    fun preloadReading() {
        viewModelScope.launch {
            when (val r = repo.currentReading()) {
                is WeatherResult.Success -> {
                    cachedReading = r.reading
                    _lastTempLabel.value = r.reading.formattedTemp()
                    _sourceNotice.value = r.notice
                }
                is WeatherResult.Error -> {
                    // On error the cache is cleared, so later captures get a null reading instead
                    // of stale data, and the error message takes the place of the notice.
                    cachedReading = null
                    _lastTempLabel.value = null
                    _sourceNotice.value = r.message
                }
            }
        }
    }

    /** Wechselt zwischen Foto und Video (nicht während der Aufnahme). */
    fun toggleCaptureMode() {
        // Switching is ignored while recording, so the mode cannot change under a running video.
        if (_recording.value) return
        _captureMode.value =
            if (_captureMode.value == CaptureMode.PHOTO) CaptureMode.VIDEO else CaptureMode.PHOTO
    }

    /** Startet bzw. beendet eine Videoaufnahme; beim Stopp wird gebrandet. */
    fun toggleRecording(videoCapture: VideoCapture<Recorder>, onDone: (VideoOutcome) -> Unit) {
        if (_recording.value) {
            // A second call only stops the recording; its result still arrives through the
            // callback given to start.
            videoRecorder.stop()
            return
        }
        _recording.value = true
        // The reading is taken when recording starts, so the video is stamped with that reading
        // even if preloadReading replaces the cache during recording.
        val reading = cachedReading
        videoRecorder.start(videoCapture) { result ->
            _recording.value = false
            // A recording failure becomes Failed without any branding. If recording succeeds but
            // branding fails, the result is RawOnly, which carries the raw file and the error.
            result.fold(
                onSuccess = { raw ->
                    _brandingVideo.value = true
                    viewModelScope.launch {
                        val out = videoBrander.brand(raw, buildOverlay(), reading)
                        _brandingVideo.value = false
                        onDone(
                            out.fold(
                                onSuccess = { VideoOutcome.Branded(it) },
                                onFailure = { VideoOutcome.RawOnly(raw, it) },
                            )
                        )
                    }
                },
                onFailure = { onDone(VideoOutcome.Failed(it)) },
            )
        }
    }

    /**
     * Stops any recording still running when the view model is destroyed.
     */
    override fun onCleared() {
        videoRecorder.stop()
        super.onCleared()
    }

    /** Löst aus: gebrandetes Foto mit der zwischengespeicherten Messung. */
    fun capture(imageCapture: ImageCapture, saveRaw: Boolean, onDone: (Result<CaptureOutput>) -> Unit) {
        // Taps during a running capture are dropped; busy is reset only after captureAndBrand
        // returns, whether it succeeded or failed.
        if (_busy.value) return
        _busy.value = true
        viewModelScope.launch {
            val out = capturer.captureAndBrand(
                imageCapture, buildOverlay(), cachedReading, settings.aspectRatio, saveRaw,
            )
            _busy.value = false
            onDone(out)
            // The finished photo already used the older cached reading; this fetch only prepares
            // the next one.
            preloadReading() // Messung für das nächste Foto aktualisieren
        }
    }

    /** Aktuelle Live-Messung (für die Vorschau; null = noch keine). */
    fun previewReading(): WeatherReading? = cachedReading

    /**
     * Only the load job is kept, so cancelReStamp can abort loading; the save job in
     * confirmReStamp is not tracked.
     */
    private var reStampLoad: Job? = null

    /** Lädt ein vorhandenes Bild für die Nachmarkierung. */
    fun loadForReStamp(source: Uri) {
        _reStamp.value = ReStampState.Loading
        reStampLoad = viewModelScope.launch {
            val r = reStamper.readReading(source)
            // Decoding runs on the IO dispatcher. The image is limited to VORSCHAU_KANTE on its
            // long edge and turned upright by its EXIF rotation.
            val preview = withContextIO {
                try {
                    BildLaden.begrenzt(getApplication<Application>(), source, maxKante = BildLaden.VORSCHAU_KANTE)
                        ?.let { upright(it, exifRotation(getApplication<Application>(), source)) }
                } catch (e: Throwable) {
                    // A failed preview gives null, yet the state still becomes Loaded with
                    // whatever reading readReading returned.
                    null
                }
            }
            _reStamp.value = ReStampState.Loaded(source, preview, r.reading, r.hadExif)
        }
    }

    /** Übernimmt die Messwerte des geladenen Bildes → neue Datei. */
    fun confirmReStamp(onDone: (Result<Uri>) -> Unit) {
        // Outside the Loaded state the call does nothing, and onDone is never invoked.
        val s = _reStamp.value as? ReStampState.Loaded ?: return
        _reStamp.value = ReStampState.Saving
        viewModelScope.launch {
            val out = reStamper.reStamp(s.source, buildOverlay(), s.reading)
            // The state returns to Idle whether reStamp succeeded or failed; the Result passed to
            // onDone carries the outcome.
            _reStamp.value = ReStampState.Idle
            onDone(out)
        }
    }

    fun cancelReStamp() {
        // Only the load is cancelled; a save already started by confirmReStamp keeps running and
        // still calls its onDone.
        reStampLoad?.cancel()
        _reStamp.value = ReStampState.Idle
    }

    private suspend fun <T> withContextIO(block: suspend () -> T): T =
        withContext(Dispatchers.IO) { block() }
}
