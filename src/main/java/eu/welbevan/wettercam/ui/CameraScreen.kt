package eu.welbevan.wettercam.ui

import android.Manifest
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CaptureRequest
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.OptIn
import androidx.camera.camera2.interop.Camera2CameraControl
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.camera2.interop.CaptureRequestOptions
import androidx.camera.camera2.interop.ExperimentalCamera2Interop
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.Recorder
import androidx.camera.video.VideoCapture
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import eu.welbevan.wettercam.data.AspectRatioOption
import eu.welbevan.wettercam.data.CaptureMode
import eu.welbevan.wettercam.data.FlashMode
import eu.welbevan.wettercam.data.FocusMode
import eu.welbevan.wettercam.data.SourceMode
import eu.welbevan.wettercam.data.WeatherSourceType
import java.util.Locale
import kotlinx.coroutines.delay

private val PERMISSIONS = arrayOf(
    Manifest.permission.CAMERA,
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_COARSE_LOCATION,
    Manifest.permission.RECORD_AUDIO,
)

/** Kamera mit Live-Stempel, Bedienung und Auslöser für Foto und Video. */
@OptIn(ExperimentalCamera2Interop::class)
@Composable
fun CameraScreen(vm: CameraViewModel, onOpenSettings: () -> Unit, onOpenReStamp: () -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current

    val preview by vm.preview.collectAsStateWithLifecycle()
    val flashMode by vm.flashMode.collectAsStateWithLifecycle()
    val focusModeState = vm.focusMode.collectAsStateWithLifecycle()
    val focusMode by focusModeState
    val manualFocus by vm.manualFocus.collectAsStateWithLifecycle()
    val zoomRatioState = vm.zoomRatio.collectAsStateWithLifecycle()
    val captureMode by vm.captureMode.collectAsStateWithLifecycle()
    val recording by vm.recording.collectAsStateWithLifecycle()
    val brandingVideo by vm.brandingVideo.collectAsStateWithLifecycle()
    val busy by vm.busy.collectAsStateWithLifecycle()
    val mode by vm.mode.collectAsStateWithLifecycle()
    val haEnabled by vm.haEnabled.collectAsStateWithLifecycle()
    val activeSource by vm.activeSource.collectAsStateWithLifecycle()
    val tempLabel by vm.lastTempLabel.collectAsStateWithLifecycle()
    val notice by vm.sourceNotice.collectAsStateWithLifecycle()

    fun granted(permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    var cameraGranted by remember { mutableStateOf(granted(Manifest.permission.CAMERA)) }
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        cameraGranted = granted(Manifest.permission.CAMERA)
        // Mit dem Standort lässt sich jetzt erst messen.
        if (result[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
            result[Manifest.permission.ACCESS_COARSE_LOCATION] == true
        ) vm.preloadReading()
    }
    LaunchedEffect(Unit) {
        val missing = PERMISSIONS.filterNot(::granted)
        if (missing.isNotEmpty()) permissionLauncher.launch(missing.toTypedArray())
    }

    val cameraState = remember { mutableStateOf<Camera?>(null) }
    val previewViewState = remember { mutableStateOf<PreviewView?>(null) }
    val boundCapture = remember { mutableStateOf<BoundCapture?>(null) }
    val videoCapture = remember { mutableStateOf<VideoCapture<Recorder>?>(null) }
    val zoomSliderOpen = remember { mutableStateOf(false) }
    val focusLocked = remember { mutableStateOf(false) }
    val focusRing = remember { mutableStateOf<FocusRing?>(null) }
    val ringSeq = remember { mutableIntStateOf(0) }
    val camera = cameraState.value

    // Neu binden, sobald sich Seitenverhältnis oder RAW ändern.
    val previewView = previewViewState.value
    LaunchedEffect(cameraGranted, preview.aspect, preview.saveRaw, previewView) {
        val view = previewView ?: return@LaunchedEffect
        if (!cameraGranted) return@LaunchedEffect
        val providerFuture = ProcessCameraProvider.getInstance(context)
        // CameraX must be bound on the main thread.
        providerFuture.addListener({ runCatching {
            val provider = providerFuture.get()
            val selector = CameraSelector.DEFAULT_BACK_CAMERA
            val resolution = ResolutionSelector.Builder()
                .setAspectRatioStrategy(
                    AspectRatioStrategy(preview.aspect.cameraXRatio(), AspectRatioStrategy.FALLBACK_RULE_AUTO),
                )
                .build()
            val raw = preview.saveRaw && ImageCapture.OUTPUT_FORMAT_RAW_JPEG in
                ImageCapture.getImageCaptureCapabilities(provider.getCameraInfo(selector)).supportedOutputFormats
            val imageCapture = ImageCapture.Builder()
                .setResolutionSelector(resolution)
                .setFlashMode(flashMode.toCameraX())
                .apply { if (raw) setOutputFormat(ImageCapture.OUTPUT_FORMAT_RAW_JPEG) }
                .build()
            val video = VideoCapture.withOutput(
                Recorder.Builder().setAspectRatio(preview.aspect.cameraXRatio()).build(),
            )
            val previewUseCase = Preview.Builder().setResolutionSelector(resolution).build()
                .also { it.surfaceProvider = view.surfaceProvider }
            provider.unbindAll()
            val bound = provider.bindToLifecycle(lifecycleOwner, selector, previewUseCase, imageCapture, video)
            bound.cameraControl.setZoomRatio(zoomRatioState.value)
            cameraState.value = bound
            boundCapture.value = BoundCapture(imageCapture, raw)
            videoCapture.value = video
        }.onFailure {
            Toast.makeText(context, "Kamera nicht verfügbar: ${it.message}", Toast.LENGTH_LONG).show()
        } }, ContextCompat.getMainExecutor(context))
    }

    DisposableEffect(boundCapture.value, videoCapture.value) {
        val image = boundCapture.value?.useCase
        val video = videoCapture.value
        if (image == null || video == null) return@DisposableEffect onDispose { }
        val listener = CameraOrientationListener(context, image, video)
        listener.enable()
        OrientationListenerDisposable(listener)
    }

    LaunchedEffect(flashMode, boundCapture.value) {
        boundCapture.value?.useCase?.flashMode = flashMode.toCameraX()
    }

    // Fokus-Modus über Camera2: ∞ und MF stellen die Linse fest ein, wo sie eine Nahgrenze meldet.
    val minFocusDistance = remember(camera) {
        camera?.let {
            runCatching {
                Camera2CameraInfo.from(it.cameraInfo)
                    .getCameraCharacteristic(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE)
            }.getOrNull()
        } ?: 0f
    }
    val manualFocusSupported = minFocusDistance > 0f
    LaunchedEffect(camera, focusMode, manualFocus) {
        val control = camera?.let { Camera2CameraControl.from(it.cameraControl) } ?: return@LaunchedEffect
        if (focusMode == FocusMode.AUTO || !manualFocusSupported) {
            control.clearCaptureRequestOptions()
        } else {
            val diopters = if (focusMode == FocusMode.INFINITY) 0f else manualFocus * minFocusDistance
            control.captureRequestOptions = CaptureRequestOptions.Builder()
                .setCaptureRequestOption(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF)
                .setCaptureRequestOption(CaptureRequest.LENS_FOCUS_DISTANCE, diopters)
                .build()
        }
    }

    val pointerHandler = remember(manualFocusSupported) {
        CameraPointerHandler(
            cameraState, vm, zoomRatioState, zoomSliderOpen, focusLocked, focusRing,
            manualFocusSupported, context, previewViewState, focusModeState, ringSeq,
        )
    }

    Box(Modifier.fillMaxSize().background(Obsidian)) {
        if (cameraGranted) {
            AndroidView(
                factory = { PreviewView(it).also { view -> previewViewState.value = view } },
                modifier = Modifier.fillMaxSize().pointerInput(pointerHandler, pointerHandler),
            )
            // Liest die Messung bei jeder Neuzusammensetzung, etwa wenn tempLabel sich ändert.
            PreviewOverlay(preview, vm.previewReading(), Modifier.fillMaxSize())
            focusRing.value?.let { ring -> FocusRingMark(ring, focusRing) }
        } else {
            Column(
                Modifier.align(Alignment.Center).padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("Ohne Kamera-Berechtigung kein Bild.", color = Ash, fontFamily = FontFamily.Monospace)
                TextButton(onClick = { permissionLauncher.launch(PERMISSIONS) }) {
                    Text("Berechtigung erteilen", color = Lime)
                }
            }
        }

        Column(Modifier.fillMaxSize().safeDrawingPadding().padding(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = { vm.cycleFlash() }) { Text("⚡ ${flashMode.label}", color = Ash) }
                TextButton(onClick = { vm.setFocusMode(focusMode.next()) }) { Text(focusMode.label, color = Ash) }
                TextButton(onClick = { zoomSliderOpen.value = !zoomSliderOpen.value }) {
                    Text("%.1f×".format(Locale.GERMANY, zoomRatioState.value), color = Ash)
                }
                Box(Modifier.weight(1f))
                TextButton(onClick = onOpenReStamp, content = CameraScreenContents.reStampLabel)
                TextButton(onClick = onOpenSettings, content = CameraScreenContents.settingsLabel)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                AspectRatioOption.entries.forEach { a ->
                    ChoiceChip(a.label, preview.aspect == a) { vm.setAspect(a) }
                }
            }
            val source = when (activeSource) {
                WeatherSourceType.HOME_ASSISTANT -> "Home Assistant"
                WeatherSourceType.OPEN_METEO -> "Open-Meteo"
                null -> "…"
            }
            Text(
                listOfNotNull(source, tempLabel).joinToString(" · "),
                color = Ash, fontFamily = FontFamily.Monospace, modifier = Modifier.padding(top = 8.dp),
            )
            notice?.let { Text(it, color = Ash.copy(alpha = 0.7f), fontSize = 12.sp, fontFamily = FontFamily.Monospace) }

            Box(Modifier.weight(1f))

            if (focusMode == FocusMode.MANUAL && manualFocusSupported) {
                Text("Fokus (∞ … nah)", color = Ash, fontSize = 12.sp)
                Slider(value = manualFocus, onValueChange = vm::setManualFocus, colors = limeSlider())
            }
            val zoomState = camera?.cameraInfo?.zoomState?.value
            if (zoomSliderOpen.value && zoomState != null && zoomState.maxZoomRatio > zoomState.minZoomRatio) {
                Slider(
                    value = zoomRatioState.value.coerceIn(zoomState.minZoomRatio, zoomState.maxZoomRatio),
                    onValueChange = { vm.setZoomRatio(it); camera.cameraControl.setZoomRatio(it) },
                    valueRange = zoomState.minZoomRatio..zoomState.maxZoomRatio,
                    colors = limeSlider(),
                )
            }
            if (haEnabled) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    SourceMode.entries.forEach { m -> ChoiceChip(m.label(), mode == m) { vm.setMode(m) } }
                }
            }
            if (recording) Text("● Aufnahme läuft", color = Color(0xFFE5484D), fontFamily = FontFamily.Monospace)
            if (brandingVideo) Text("Video wird gestempelt …", color = Ash, fontFamily = FontFamily.Monospace)

            Row(
                Modifier.fillMaxWidth().padding(vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceEvenly,
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    CaptureMode.entries.forEach { m ->
                        ChoiceChip(if (m == CaptureMode.PHOTO) "Foto" else "Video", captureMode == m) {
                            if (captureMode != m) vm.toggleCaptureMode()
                        }
                    }
                }
                val shutterEnabled = if (captureMode == CaptureMode.PHOTO) !busy && boundCapture.value != null
                else !brandingVideo && videoCapture.value != null
                Button(
                    onClick = {
                        if (captureMode == CaptureMode.PHOTO) {
                            val bound = boundCapture.value ?: return@Button
                            vm.capture(bound.useCase, bound.raw) { result ->
                                val msg = result.fold(
                                    onSuccess = { "Gespeichert in Pictures/WetterCam" },
                                    onFailure = { "Fehler: ${it.message}" },
                                )
                                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                            }
                        } else {
                            val video = videoCapture.value ?: return@Button
                            vm.toggleRecording(video) { outcome ->
                                val msg = when (outcome) {
                                    is VideoOutcome.Branded -> "Video gestempelt in Movies/WetterCam"
                                    is VideoOutcome.RawOnly -> "Video ohne Stempel gespeichert: ${outcome.cause.message}"
                                    is VideoOutcome.Failed -> "Video fehlgeschlagen: ${outcome.cause.message}"
                                }
                                Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                            }
                        }
                    },
                    enabled = shutterEnabled,
                    shape = CircleShape,
                    modifier = Modifier.size(72.dp).semantics { contentDescription = "Auslöser" },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (recording) Color(0xFFE5484D) else Lime, contentColor = Obsidian,
                    ),
                ) { Text(if (recording) "■" else "●", fontSize = 22.sp) }
            }
        }
    }
}

/** Fokus-Ring am Tippunkt: grau beim Messen, grün bei Erfolg, rot ohne; entsperrt blendet er aus. */
@Composable
private fun FocusRingMark(ring: FocusRing, focusRing: androidx.compose.runtime.MutableState<FocusRing?>) {
    val color = when (ring.focused) {
        true -> Lime
        false -> Color(0xFFE5484D)
        null -> Ash
    }
    Canvas(Modifier.fillMaxSize()) {
        drawCircle(color, radius = 36.dp.toPx(), center = ring.position, style = Stroke(2.dp.toPx()))
        if (ring.locked) drawCircle(color, radius = 4.dp.toPx(), center = ring.position)
    }
    LaunchedEffect(ring.id, ring.locked) {
        if (!ring.locked) {
            delay(1500)
            if (focusRing.value?.id == ring.id) focusRing.value = null
        }
    }
}

@Composable
private fun limeSlider() = SliderDefaults.colors(
    thumbColor = Lime, activeTrackColor = Lime, inactiveTrackColor = Ash.copy(alpha = 0.3f),
)

private fun FlashMode.toCameraX(): Int = when (this) {
    FlashMode.OFF -> ImageCapture.FLASH_MODE_OFF
    FlashMode.AUTO -> ImageCapture.FLASH_MODE_AUTO
    FlashMode.ON -> ImageCapture.FLASH_MODE_ON
}

private fun SourceMode.label(): String = when (this) {
    SourceMode.AUTO -> "Auto"
    SourceMode.HOME -> "Zuhause"
    SourceMode.AWAY -> "Unterwegs"
}
