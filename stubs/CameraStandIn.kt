// Stand-in for the phone's camera and its encoders (devices): one back camera and an H.264 and AAC
// encoder declared through Robolectric's shadows, so CameraX starts and binds under Robolectric.
// It delivers no frames.
package stubs

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.net.Uri
import android.util.Size
import androidx.camera.video.AudioStats
import androidx.camera.video.OutputOptions
import androidx.camera.video.OutputResults
import androidx.camera.video.Recorder
import androidx.camera.video.RecordingStats
import androidx.camera.video.VideoRecordEvent
import androidx.core.util.Consumer
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

object CameraStandIn {
    /** Declares camera "0": back-facing, FULL level, 4:3 and 16:9 sizes, a focusable lens, 4× digital zoom. */
    fun install() {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        val shadow = Shadow.extract<ShadowCameraCharacteristics>(characteristics)
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
        shadow.set(
            CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
            CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL,
        )
        shadow.set(
            CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
            intArrayOf(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE),
        )
        shadow.set(
            CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE,
            CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME,
        )
        shadow.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f)
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f)
        val sizes = StreamConfigurationMapBuilder.newBuilder()
        // HAL formats: 0x21 BLOB (JPEG), 0x22 IMPLEMENTATION_DEFINED (preview, video), 0x23 YUV_420_888
        for (format in intArrayOf(0x21, 0x22, 0x23)) {
            for (size in listOf(Size(4032, 3024), Size(1920, 1080), Size(1440, 1080), Size(640, 480), Size(320, 240), Size(320, 180))) {
                sizes.addOutputSize(format, size)
            }
        }
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes.build())
        val context = ApplicationProvider.getApplicationContext<Context>()
        shadowOf(context.getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
        encoder("c2.standin.avc.encoder", MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080),
            CodecProfileLevel().apply { profile = CodecProfileLevel.AVCProfileHigh; level = CodecProfileLevel.AVCLevel41 })
        encoder("c2.standin.aac.encoder", MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2),
            CodecProfileLevel().apply { profile = 2 /* AAC LC */ })
    }

    private fun encoder(name: String, format: MediaFormat, level: CodecProfileLevel) {
        val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(format).setIsEncoder(true).setProfileLevels(arrayOf(level))
            .apply { if (format.containsKey(MediaFormat.KEY_WIDTH)) setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatSurface)) }
            .build()
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true).setCapabilities(caps).build(),
        )
    }

    /**
     * The device's end of a recording, which needs frames here: hands the recording that [recorder]
     * holds the successful Finalize event a device would send once the file at [uri] is complete.
     */
    fun finishRecording(recorder: Recorder, uri: Uri) {
        val record: Any = listOf("mInProgressRecording", "mActiveRecordingRecord", "mPendingRecordingRecord")
            .firstNotNullOf { ReflectionHelpers.getField<Any?>(recorder, it) }
        val recordClass = Class.forName("androidx.camera.video.Recorder\$RecordingRecord")
        fun <T> get(name: String): T = @Suppress("UNCHECKED_CAST")
            (recordClass.getDeclaredMethod(name).apply { isAccessible = true }.invoke(record) as T)
        val audio = ReflectionHelpers.callStaticMethod<AudioStats>(AudioStats::class.java, "of",
            from(Int::class.javaPrimitiveType, AudioStats.AUDIO_STATE_ACTIVE), from(Throwable::class.java, null),
            from(Double::class.javaPrimitiveType, 0.0), from(Long::class.javaPrimitiveType, 0L))
        val stats = ReflectionHelpers.callStaticMethod<RecordingStats>(RecordingStats::class.java, "of",
            from(Long::class.javaPrimitiveType, 1_000_000_000L), from(Long::class.javaPrimitiveType, 1L),
            from(AudioStats::class.java, audio))
        val event = ReflectionHelpers.callStaticMethod<VideoRecordEvent>(VideoRecordEvent::class.java, "finalize",
            from(OutputOptions::class.java, get<OutputOptions>("getOutputOptions")),
            from(RecordingStats::class.java, stats),
            from(OutputResults::class.java, object : OutputResults() { override fun getOutputUri() = uri }))
        get<Consumer<VideoRecordEvent>>("getEventListener").accept(event)
    }
}
