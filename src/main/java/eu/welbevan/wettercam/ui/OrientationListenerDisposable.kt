/*
 * Stops the wrapped orientation listener when the Compose effect that owns it is disposed.
 */
package eu.welbevan.wettercam.ui

import androidx.compose.runtime.DisposableEffectResult

class OrientationListenerDisposable(
    private val orientationListener: CameraOrientationListener,
) : DisposableEffectResult {
    override fun dispose() {
        orientationListener.disable()
    }
}
