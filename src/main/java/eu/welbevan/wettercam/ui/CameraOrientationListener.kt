/*
 * Maps the device's physical rotation to a Surface rotation and applies it to both photo and video
 * capture, so saved output matches how the phone is held.
 */
package eu.welbevan.wettercam.ui

import android.content.Context
import android.view.OrientationEventListener
import android.view.Surface
import androidx.camera.core.ImageCapture
import androidx.camera.video.Recorder
import androidx.camera.video.VideoCapture

class CameraOrientationListener(
    context: Context,
    private val imageCapture: ImageCapture,
    private val videoCapture: VideoCapture<Recorder>,
) : OrientationEventListener(context) {
    override fun onOrientationChanged(orientation: Int) {
        if (orientation == ORIENTATION_UNKNOWN) return
        // The sensor and Surface rotations run in opposite directions: 90 degrees gives
        // ROTATION_270, while 315 to 44 falls to ROTATION_0.
        val rotation = when (orientation) {
            in 45..134 -> Surface.ROTATION_270
            in 135..224 -> Surface.ROTATION_180
            in 225..314 -> Surface.ROTATION_90
            else -> Surface.ROTATION_0
        }
        imageCapture.targetRotation = rotation
        videoCapture.targetRotation = rotation
    }
}
