package eu.welbevan.wettercam.ui

import androidx.camera.core.ImageCapture

/** The [ImageCapture] bound to the current camera, and what it is configured for. */
internal data class BoundCapture(val useCase: ImageCapture, val raw: Boolean)
