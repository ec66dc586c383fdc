/*
 * Unit tests for camera rules that need no screen. They cover how CameraOrientationListener turns
 * sensor degrees into a target rotation on both capture use cases, the wrap-around of the flash
 * and focus cycles, and what each aspect option yields for CameraX, the preview box and cropping.
 * They also check that CameraViewModel still hands back the raw recording when branding it fails.
 * `until` is shared with the other UI tests for polling background work.
 */
package eu.welbevan.wettercam.ui

import android.app.Application
import android.net.Uri
import android.util.Size
import android.view.OrientationEventListener.ORIENTATION_UNKNOWN
import android.view.Surface.ROTATION_0
import android.view.Surface.ROTATION_180
import android.view.Surface.ROTATION_270
import android.view.Surface.ROTATION_90
import androidx.camera.core.AspectRatio
import androidx.camera.core.ImageCapture
import androidx.camera.video.Recorder
import androidx.camera.video.VideoCapture
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import eu.welbevan.wettercam.data.AspectRatioOption
import eu.welbevan.wettercam.data.FlashMode
import eu.welbevan.wettercam.data.FocusMode
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper
import stubs.CameraStandIn

@RunWith(AndroidJUnit4::class)
class CameraRulesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun orientationRangesSetTheTargetRotation() {
        val image = ImageCapture.Builder().build()
        val video = VideoCapture.withOutput(Recorder.Builder().build())
        // The listener writes the same rotation into both use cases, so both are checked at every
        // step.
        val listener = CameraOrientationListener(app, image, video)
        // Both edges of each range: 45–134 → 270, 135–224 → 180, 225–314 → 90, and 315–44 → 0,
        // which wraps past 359.
        val ranges = listOf(
            44 to ROTATION_0, 45 to ROTATION_270, 134 to ROTATION_270, 135 to ROTATION_180, 224 to ROTATION_180,
            225 to ROTATION_90, 314 to ROTATION_90, 315 to ROTATION_0, 359 to ROTATION_0,
        )
        for ((degrees, rotation) in ranges) {
            listener.onOrientationChanged(degrees)
            assertEquals("$degrees°", rotation, image.targetRotation)
            assertEquals("$degrees°", rotation, video.targetRotation)
        }
        // 250 sets ROTATION_90; ORIENTATION_UNKNOWN then leaves it unchanged rather than resetting
        // it.
        listener.onOrientationChanged(250)
        listener.onOrientationChanged(ORIENTATION_UNKNOWN)
        assertEquals(ROTATION_90, image.targetRotation)
    }

    @Test
    fun flashAndFocusCycleAndWrap() {
        // Mapping every entry through next() gives all three modes once, so each cycle visits
        // every mode and wraps back to its start.
        assertEquals(listOf(FlashMode.AUTO, FlashMode.ON, FlashMode.OFF), FlashMode.entries.map { it.next() })
        assertEquals(listOf(FocusMode.INFINITY, FocusMode.MANUAL, FocusMode.AUTO), FocusMode.entries.map { it.next() })
    }

    @Test
    fun aspectGivesCameraXRatioPreviewBoxAndCrop() {
        val all = AspectRatioOption.entries
        // The square option uses the 4:3 sensor ratio and needs a crop; only the 9:16 option asks
        // CameraX for 16:9.
        assertEquals(listOf(AspectRatio.RATIO_4_3, AspectRatio.RATIO_4_3, AspectRatio.RATIO_16_9), all.map { it.cameraXRatio() })
        // Preview box ratios are portrait width:height.
        assertEquals(listOf(Size(3, 4), Size(1, 1), Size(9, 16)), all.map { it.previewBoxRatio() })
        assertEquals(listOf(false, true, false), all.map { it.needsSquareCrop })
    }

    @Test
    fun videoBrandingFailureStillHandsBackTheRawFile() {
        val vm = CameraViewModel(app)
        val video = VideoCapture.withOutput(Recorder.Builder().build())
        val outcomes = mutableListOf<VideoOutcome>()
        // The raw file holds text, not a video, so branding it must fail.
        val raw = Uri.fromFile(File(app.cacheDir, "raw.mp4").apply { writeText("no video") })
        // Starts recording; each outcome is collected through the callback.
        vm.toggleRecording(video) { outcomes += it }
        assertTrue(vm.recording.value)
        // Finalises the recording with the raw file's uri, which triggers the branding step.
        CameraStandIn.finishRecording(video.output, raw)
        // Recording ends as soon as the file is finalised, and branding is flagged while it runs
        // in the background.
        assertTrue(vm.brandingVideo.value && !vm.recording.value)
        until { outcomes.isNotEmpty() }
        val rawOnly = outcomes.single() as VideoOutcome.RawOnly
        assertEquals(raw, rawOnly.uri)
        // The failure's message is carried in the outcome next to the raw uri.
        assertEquals("Video ohne Größenangabe", rawOnly.cause.message)
        // The branding flag is cleared once the outcome has been delivered.
        assertFalse(vm.brandingVideo.value)
    }
}

/** Idles the main looper (or runs [idle]) while background work finishes, until [condition] holds. */
internal fun until(idle: () -> Unit = { ShadowLooper.idleMainLooper() }, condition: () -> Boolean) {
    // Gives background work 20 s; `check` then throws IllegalStateException("timed out").
    val end = System.currentTimeMillis() + 20_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // The sleep lets background threads progress; `idle` then runs whatever they posted to the
        // main thread.
        Thread.sleep(20)
        idle()
    }
}
