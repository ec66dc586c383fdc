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
import android.util.Size
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.StreamConfigurationMapBuilder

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
}
