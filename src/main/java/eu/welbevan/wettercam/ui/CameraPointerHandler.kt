/*
 * Turns touches on the camera preview into focus and zoom commands for a CameraX camera. Each
 * gesture is followed by trackUntilUp under the long-press timeout: a plain tap released in time
 * meters at that point, a hold toggles a locked metering, and pinches scale the zoom throughout.
 * focusAt and releaseFocusLock share the lock flag and focus ring states with the UI, and
 * ringSeqState numbers each ring so a late camera result reaches only its own ring.
 */
package eu.welbevan.wettercam.ui

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.FocusMeteringAction
import androidx.camera.view.PreviewView
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.core.content.ContextCompat
import eu.welbevan.wettercam.data.FocusMode

/**
 * Handles touch input on the camera preview:
 *   - Gesture that ends before the long-press timeout → plain tap focuses at the tap point
 *   - Hold still (long press) → lock focus at the point, or release an existing lock
 *   - Pointer movement is tracked and turned into zoom factors
 */
internal class CameraPointerHandler(
    private val cameraState: MutableState<Camera?>,
    private val viewModel: CameraViewModel,
    private val zoomRatioState: State<Float>,
    private val zoomSliderOpenState: MutableState<Boolean>,
    private val focusLockedState: MutableState<Boolean>,
    private val focusRingState: MutableState<FocusRing?>,
    private val manualFocusSupported: Boolean,
    private val context: Context,
    private val previewViewState: MutableState<PreviewView?>,
    private val focusModeState: State<FocusMode>,
    private val ringSeqState: MutableIntState,
) : PointerInputEventHandler {

    /**
     * The zoom lambda is built once and shared by every gesture that awaitEachGesture then handles
     * in turn.
     */
    override suspend fun PointerInputScope.invoke() {
        // Applies a zoom factor relative to the current zoom ratio, clamped to the camera's range
        val onZoomDrag: (Float) -> Unit = { factor ->
            cameraState.value?.let { cam ->
                val zoomState = cam.cameraInfo.zoomState.value
                val minZ = zoomState?.minZoomRatio ?: 1f
                val maxZ = zoomState?.maxZoomRatio ?: 1f
                // The factor scales the current ratio: at 2.0 a pinch factor of 1.5 asks for 3.0,
                // cut to 2.5 if that is the maximum. With no zoom state both bounds are 1, so the
                // target is always 1.
                val target = (zoomRatioState.value * factor).coerceIn(minZ, maxZ)
                zoomSliderOpenState.value = true
                viewModel.setZoomRatio(target)
                cam.cameraControl.setZoomRatio(target)
            }
        }

        awaitEachGesture {
            // requireUnconsumed = false lets a down already consumed elsewhere still start a
            // gesture here.
            val down = awaitFirstDown(requireUnconsumed = false)
            val tracker = TouchTracker()
            // trackUntilUp returns Unit on release, so null means the timeout ran out while a
            // finger was still down.
            val endedInTime = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
                trackUntilUp(down, tracker, onZoomDrag)
            }
            if (endedInTime == null) {
                // Long-press / hold detected (AF/AE lock)
                if (tracker.wasPlainTap) {
                    if (focusLockedState.value) {
                        releaseFocusLock(focusLockedState, focusRingState, cameraState)
                    } else {
                        focusAt(manualFocusSupported, context, cameraState, previewViewState, focusModeState, ringSeqState,
                            focusLockedState, focusRingState, down.position, lock = true)
                    }
                }
                // Keeps following a hold that is still pressed, so pinching after the lock still
                // zooms.
                if (currentEvent.changes.any { it.pressed }) {
                    trackUntilUp(down, tracker, onZoomDrag)
                }
            } else if (tracker.wasPlainTap) {
                focusAt(manualFocusSupported, context, cameraState, previewViewState, focusModeState, ringSeqState,
                    focusLockedState, focusRingState, down.position, lock = false)
            }
        }
    }
}

/**
 * Folgt der Geste bis zum Loslassen: ein zweiter Finger oder eine Bewegung über die Touch-Slop
 * hinaus markiert [tracker]; ein Pinch reicht seinen Zoom-Faktor an [onZoomDrag].
 */
internal suspend fun AwaitPointerEventScope.trackUntilUp(
    down: PointerInputChange,
    tracker: TouchTracker,
    onZoomDrag: (Float) -> Unit,
) {
    while (true) {
        val event = awaitPointerEvent()
        val pressed = event.changes.filter { it.pressed }
        if (pressed.isEmpty()) return
        if (pressed.size > 1) {
            tracker.multiTouch = true
            val zoom = event.calculateZoom()
            // A factor of exactly 1 means the finger spread did not change; such events are
            // neither applied nor consumed.
            if (zoom != 1f) {
                onZoomDrag(zoom)
                event.changes.forEach { it.consume() }
            }
        } else if ((pressed[0].position - down.position).getDistance() > viewConfiguration.touchSlop) {
            tracker.moved = true
        }
    }
}

/**
 * Misst AF/AE am Tippunkt (im festen Fokus-Modus nur AE); mit [lock] bleibt die Messung stehen.
 * Der neue Ring zeigt, ob das Scharfstellen gelang.
 */
internal fun focusAt(
    manualFocusSupported: Boolean,
    context: Context,
    cameraState: MutableState<Camera?>,
    previewViewState: MutableState<PreviewView?>,
    focusModeState: State<FocusMode>,
    ringSeqState: MutableIntState,
    focusLockedState: MutableState<Boolean>,
    focusRingState: MutableState<FocusRing?>,
    position: Offset,
    lock: Boolean,
) {
    val camera = cameraState.value ?: return
    val view = previewViewState.value ?: return
    val point = view.meteringPointFactory.createPoint(position.x, position.y)
    // With a supported manual focus mode active, only AE is metered, so the tap does not trigger
    // autofocus.
    val fixedLens = manualFocusSupported && focusModeState.value != FocusMode.AUTO
    val flags = if (fixedLens) FocusMeteringAction.FLAG_AE
    else FocusMeteringAction.FLAG_AF or FocusMeteringAction.FLAG_AE
    val action = FocusMeteringAction.Builder(point, flags)
        .apply { if (lock) disableAutoCancel() }
        .build()
    // Each call takes a new ring number, and the listener below writes its result only while the
    // ring still has that number: if tap one gets 5 and tap two gets 6 before 5 finishes, 5's
    // result is dropped.
    val id = ++ringSeqState.intValue
    focusLockedState.value = lock
    focusRingState.value = FocusRing(id, position, lock, null)
    val result = camera.cameraControl.startFocusAndMetering(action)
    result.addListener({
        // Runs on the main executor; a future that throws is shown as not focused.
        val focused = runCatching { result.get().isFocusSuccessful }.getOrDefault(false)
        focusRingState.value?.takeIf { it.id == id }?.let { focusRingState.value = it.copy(focused = focused) }
    }, ContextCompat.getMainExecutor(context))
}

/** Hebt die AF/AE-Sperre auf. */
internal fun releaseFocusLock(
    focusLockedState: MutableState<Boolean>,
    focusRingState: MutableState<FocusRing?>,
    cameraState: MutableState<Camera?>,
) {
    // Without a camera only the lock flag and ring are reset.
    cameraState.value?.cameraControl?.cancelFocusAndMetering()
    focusLockedState.value = false
    focusRingState.value = null
}
