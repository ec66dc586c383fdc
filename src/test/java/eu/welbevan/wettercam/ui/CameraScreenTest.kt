/*
 * Runs the whole camera screen under Robolectric with CameraX bound to a fake camera, on a 360×780
 * dp xhdpi screen (720×1560 px). The rule chain starts the app against OpenMeteoStandIn and
 * registers an accelerometer before the activity launches, then closes the server afterwards. The
 * tests reach the bound LifecycleCamera through reflection, so they can read use cases and Camera2
 * options after UI actions. They cover the photo pipeline from shutter to two stamped MediaStore
 * entries, the controls that reconfigure the bound camera, and the video shutter.
 */
package eu.welbevan.wettercam.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CaptureRequest
import android.net.Uri
import android.provider.MediaStore
import androidx.camera.camera2.interop.Camera2CameraControl
import androidx.camera.core.AspectRatio
import androidx.camera.core.ImageCapture
import androidx.camera.lifecycle.LifecycleCamera
import androidx.camera.video.Recorder
import androidx.camera.video.VideoCapture
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.click
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import eu.welbevan.wettercam.MainActivity
import eu.welbevan.wettercam.camera.PhotoCapturer
import eu.welbevan.wettercam.camera.ReStamper
import eu.welbevan.wettercam.data.AspectRatioOption
import eu.welbevan.wettercam.data.CaptureMode
import eu.welbevan.wettercam.data.FlashMode
import eu.welbevan.wettercam.data.FocusMode
import eu.welbevan.wettercam.data.Settings
import eu.welbevan.wettercam.overlay.BrandedOverlay
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast
import stubs.AppStart
import stubs.OpenMeteoStandIn

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class CameraScreenTest {
    private val openMeteo = OpenMeteoStandIn()
    private val compose = createAndroidComposeRule<MainActivity>()
    private val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)

    /**
     * The outer rule's before() runs before the compose rule launches MainActivity, and its
     * after() runs once the activity is gone.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            AppStart.phone(openMeteo)
            val app = ApplicationProvider.getApplicationContext<android.app.Application>()
            shadowOf(app.getSystemService(SensorManager::class.java)).addSensor(accelerometer)
        }
        override fun after() = openMeteo.close()
    }).around(compose)

    /**
     * ViewModelProvider returns the activity's existing view model each time; Settings is
     * re-created so that each read reflects what was persisted.
     */
    private val vm get() = ViewModelProvider(compose.activity)[CameraViewModel::class.java]
    private val settings get() = Settings(compose.activity)
    private val shutter get() = compose.onNodeWithContentDescription("Auslöser")

    /** The camera CameraX has bound for the screen (its repository is not public). */
    private fun camera(): LifecycleCamera? {
        // The repository is a static singleton, hence invoke(null). singleOrNull yields null both
        // when no camera is bound and when several are.
        val repository = Class.forName("androidx.camera.lifecycle.LifecycleCameraRepository")
        val instance = repository.getDeclaredMethod("getInstance").apply { isAccessible = true }.invoke(null)
        return (repository.getDeclaredMethod("getLifecycleCameras").apply { isAccessible = true }
            .invoke(instance) as Collection<*>).singleOrNull() as LifecycleCamera?
    }

    /**
     * Throws unless a camera is bound with exactly one use case of type T.
     */
    private inline fun <reified T> bound(): T = camera()!!.useCases.filterIsInstance<T>().single()

    /** Waits for the binding of Preview, ImageCapture and VideoCapture (a new one after [previous]). */
    private fun bindingDone(previous: ImageCapture? = null) {
        // Three use cases means the binding is complete. Excluding `previous` waits out a rebind,
        // such as after an aspect change, until the old ImageCapture is gone.
        until { camera()?.useCases?.size == 3 && camera()!!.useCases.none { it === previous } }
        compose.waitForIdle()
    }

    /**
     * Polls with compose.waitForIdle as the idle step, so recompositions and main-thread work
     * advance between checks.
     */
    private fun until(condition: () -> Boolean) = until({ compose.waitForIdle() }, condition)

    private fun click(text: String) = compose.onNodeWithText(text).performClick().also { compose.waitForIdle() }

    /**
     * Includes the whole window at 720×1560 px, so pixel positions below are in screen pixels.
     */
    private fun screen(): Bitmap {
        val view = compose.activity.window.decorView
        return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }

    /**
     * Every MediaStore insert the activity made, in order.
     */
    private fun inserted() = shadowOf(compose.activity.contentResolver).insertStatements

    @Test
    fun shutterTakesAPhotoAndTheShotIsSavedAndStamped() {
        bindingDone()
        val before = bound<ImageCapture>()
        // Switching to 1:1 rebinds the camera, so the test waits for the new ImageCapture.
        click("1:1")
        bindingDone(before)
        // The weather reading must be ready before the stamped result can be compared with it.
        until { vm.previewReading() != null }
        val reading = vm.previewReading()!!
        shutter.performClick()
        compose.waitForIdle()
        // vm.capture → captureAndBrand → takePicture: the stand-in delivers no frame, so it waits there
        assertTrue(vm.busy.value)
        shutter.assertIsNotEnabled()
        // Nothing is written to MediaStore until a frame arrives.
        assertEquals(0, inserted().size)

        // The JPEG the camera would have saved: 400×300, the red left half turned up by EXIF
        val shot = File(compose.activity.cacheDir, "WetterCam_${System.currentTimeMillis()}.jpg")
        shot.outputStream().use {
            // 400×300 landscape, left 200 columns red and right 200 blue. Turned upright by EXIF
            // it becomes 300×400 with red on top, and its 1:1 centre crop spans upright rows
            // 50–350: red above y 150, blue below.
            Bitmap.createBitmap(IntArray(400 * 300) { if (it % 400 < 200) Color.RED else Color.BLUE }, 400, 300, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, 95, it)
        }
        ExifInterface(shot).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, "${ExifInterface.ORIENTATION_ROTATE_90}")
            setAttribute(ExifInterface.TAG_MAKE, "Standin")
            saveAttributes()
        }
        // BitmapFactory ignores the EXIF orientation, so these are the stored pixels the untouched
        // original must keep.
        val pixels = BitmapFactory.decodeFile(shot.path)
        // Passed through as the RAW uri; the result must return it unchanged.
        val dng = Uri.parse("content://media/external/images/media/1")
        // Brands the file as the capture path would, with a default overlay and the 1:1 aspect
        // chosen above.
        val out = runBlocking { PhotoCapturer(compose.activity).brandCaptured(shot, BrandedOverlay(), reading, settings.aspectRatio, dng) }

        fun <T> read(uri: Uri, block: (java.io.InputStream) -> T) = compose.activity.contentResolver.openInputStream(uri)!!.use(block)
        fun load(uri: Uri) = read(uri) { BitmapFactory.decodeStream(it) }
        assertTrue(load(out.originalUri).sameAs(pixels))
        val stamped = load(out.brandedUri)
        // The crop of the upright 300×400 image.
        assertEquals(300 to 300, stamped.width to stamped.height)
        // Red near the top. Near the bottom, the blue is present but dimmed by the stamp band.
        assertTrue(Color.red(stamped.getPixel(150, 20)) > 200 && Color.blue(stamped.getPixel(150, 280)) in 1..150)
        assertTrue(Color.blue(stamped.getPixel(150, 200)) > 200)
        for (uri in listOf(out.originalUri, out.brandedUri)) {
            // Both saved files carry the reading in EXIF, and ReStamper reads it back unchanged.
            assertEquals(reading, runBlocking { ReStamper(compose.activity).readReading(uri) }.reading)
        }
        // the copy keeps the camera's tags but is upright, so it must not be turned again
        val copied = read(out.brandedUri) { ExifInterface(it) }
        // rotationDegrees 0 means the copy's orientation tag no longer asks for a turn, while
        // other camera tags such as Make survive.
        assertEquals("Standin" to 0, copied.getAttribute(ExifInterface.TAG_MAKE) to copied.rotationDegrees)
        assertEquals(dng, out.rawUri)
        // The temporary capture file is deleted after both copies are saved.
        assertFalse(shot.exists())
        // The first two inserts are the original and then the branded copy.
        val (original, branded) = inserted().map { it.contentValues }
        assertEquals(listOf("Pictures/WetterCam", "Pictures/WetterCam"), listOf(original, branded).map { it.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) })
        // The branded copy's name is the original's with "_stamp" before ".jpg".
        assertEquals(original.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).replace(".jpg", "_stamp.jpg"), branded.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
    }

    @Test
    fun flashFocusZoomTapHoldAspectAndOrientationDriveTheBoundCamera() {
        bindingDone()
        // Each button shows the current mode; clicking it advances to the next, e.g. "⚡ Aus" →
        // AUTO, which must reach ImageCapture and Settings.
        for ((label, mode, cameraX) in listOf(
            Triple("⚡ Aus", FlashMode.AUTO, ImageCapture.FLASH_MODE_AUTO), Triple("⚡ Auto", FlashMode.ON, ImageCapture.FLASH_MODE_ON),
            Triple("⚡ An", FlashMode.OFF, ImageCapture.FLASH_MODE_OFF),
        )) {
            click(label)
            assertEquals(cameraX, bound<ImageCapture>().flashMode)
            assertEquals(mode, settings.flashMode)
        }

        // Matches the sliders; the first one on screen is used for zoom and, later, for manual
        // focus.
        val sliders = SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)
        // The horizontal middle of the 720 px wide screen.
        val center = Offset(360f, 700f)
        // The fingers spread from 100 px to 300 px apart, a factor of 3, so zoom goes from 1× to
        // 3×.
        compose.onRoot().performTouchInput { pinch(center - Offset(50f, 0f), center - Offset(150f, 0f), center + Offset(50f, 0f), center + Offset(150f, 0f)) }
        compose.waitForIdle()
        compose.onNodeWithText("3,0×").assertExists()
        assertEquals(3f, camera()!!.cameraInfo.zoomState.value!!.zoomRatio, 0.01f)
        // A second ×3 pinch would give 9×, which is clamped to 4×.
        compose.onRoot().performTouchInput { pinch(center - Offset(50f, 0f), center - Offset(150f, 0f), center + Offset(50f, 0f), center + Offset(150f, 0f)) }
        compose.waitForIdle()
        compose.onNodeWithText("4,0×").assertExists() // the camera's maximum
        // Setting the slider to 2 zooms the camera and persists the ratio.
        compose.onAllNodes(sliders).onFirst().performSemanticsAction(SemanticsActions.SetProgress) { it(2f) }
        compose.waitForIdle()
        assertEquals(2f, camera()!!.cameraInfo.zoomState.value!!.zoomRatio, 0.01f)
        assertEquals(2f, settings.zoomRatio)

        // Focus is applied as Camera2 capture-request options on the bound camera's control.
        val control = Camera2CameraControl.from(camera()!!.cameraControl)
        fun option(key: CaptureRequest.Key<*>) = control.captureRequestOptions.getCaptureRequestOption(key)
        // From AUTO, "AF" moves to INFINITY: autofocus off with 0 dioptres, and no manual focus
        // slider.
        click("AF")
        assertEquals(CaptureRequest.CONTROL_AF_MODE_OFF, option(CaptureRequest.CONTROL_AF_MODE))
        assertEquals(0f, option(CaptureRequest.LENS_FOCUS_DISTANCE))
        compose.onNodeWithText("Fokus (∞ … nah)").assertDoesNotExist()
        click("∞")
        assertEquals(10f, option(CaptureRequest.LENS_FOCUS_DISTANCE)) // the lens's nearest: 10 dioptres
        compose.onAllNodes(sliders).onFirst().performSemanticsAction(SemanticsActions.SetProgress) { it(0.25f) }
        compose.waitForIdle()
        // The slider scales the nearest focus: 0.25 × 10 = 2.5 dioptres.
        assertEquals(2.5f, option(CaptureRequest.LENS_FOCUS_DISTANCE))
        assertEquals(FocusMode.MANUAL to 0.25f, settings.focusMode to settings.manualFocus)
        click("MF")
        // Back in AUTO, the AF mode option is cleared entirely rather than set.
        assertEquals(null, option(CaptureRequest.CONTROL_AF_MODE))
        assertEquals(FocusMode.AUTO, settings.focusMode)

        // tap: a ring; hold: a ring with a locked dot; a second hold releases
        compose.mainClock.autoAdvance = false
        fun ringAndDot(): Pair<Int, Int> { // the ring is 36 dp (72 px) round the touch
            val frames = (1..5).map { compose.mainClock.advanceTimeByFrame(); screen() }
            // (432, 700) lies 72 px right of the touch on the ring; (360, 700) is the touch point
            // where the lock dot goes. Black means nothing is drawn over the preview there.
            return frames.last().getPixel(432, 700) to frames.last().getPixel(360, 700)
        }
        compose.onRoot().performTouchInput { click(center) }
        assertTrue(ringAndDot().let { it.first != Color.BLACK && it.second == Color.BLACK })
        // The tap ring is gone after 2 s.
        compose.mainClock.advanceTimeBy(2000)
        assertEquals(Color.BLACK to Color.BLACK, ringAndDot())
        compose.onRoot().performTouchInput { longClick(center) }
        assertTrue(ringAndDot().let { it.first != Color.BLACK && it.second != Color.BLACK })
        compose.mainClock.advanceTimeBy(2000)
        // The dot stays after 2 s: the hold locked focus.
        assertTrue(ringAndDot().second != Color.BLACK)
        compose.onRoot().performTouchInput { longClick(center) }
        assertEquals(Color.BLACK to Color.BLACK, ringAndDot())
        compose.mainClock.autoAdvance = true

        // The first row between 900 and 1359 with an accent pixel anywhere across the 720 px
        // width; it throws if none is found.
        val accentTop = { shot: Bitmap -> (900 until 1360).first { y -> (0 until 720).any { shot.getPixel(it, y) == 0xFF98C218.toInt() } } }
        val tick43 = accentTop(screen())
        val image43 = bound<ImageCapture>()
        click("16:9")
        bindingDone(image43)
        assertEquals(AspectRatio.RATIO_16_9, bound<ImageCapture>().resolutionSelector!!.aspectRatioStrategy.preferredAspectRatio)
        assertEquals(AspectRatioOption.RATIO_16_9, settings.aspectRatio)
        // The 16:9 crop is taller, so the stamp's accent moves down by more than 100 px.
        assertTrue(accentTop(screen()) > tick43 + 100) // the stamp follows the taller crop

        val sensors = compose.activity.getSystemService(SensorManager::class.java)!!
        // Gravity along x turns targets to rotation 1 (ROTATION_90); gravity along y turns them
        // back to 0. Both use cases follow.
        for ((gravity, rotation) in listOf(floatArrayOf(9.8f, 0f, 0f) to 1, floatArrayOf(0f, 9.8f, 0f) to 0)) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(gravity).setTimestamp(1).build())
            assertEquals(rotation, bound<ImageCapture>().targetRotation)
            assertEquals(rotation, bound<VideoCapture<Recorder>>().targetRotation)
        }
    }

    @Test
    fun videoShutterStartsAndStopsAndTheOutcomeIsReported() {
        bindingDone()
        click("Video")
        shutter.performClick()
        until { vm.recording.value }
        compose.onNodeWithText("● Aufnahme läuft").assertExists()
        // Switching to photo mode is ignored while a recording runs.
        click("Foto")
        assertEquals(CaptureMode.VIDEO, vm.captureMode.value)
        shutter.performClick()
        until { !vm.recording.value }
        // Recording stops, the outcome arrives asynchronously, and it is reported as a failure
        // toast.
        until { ShadowToast.getTextOfLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Video fehlgeschlagen: "))
        // Once the recording has ended, the mode switch works again.
        click("Foto")
        assertEquals(CaptureMode.PHOTO, vm.captureMode.value)
    }
}
