/*
 * Selects whether the camera takes still photos or records video.
 */
package eu.welbevan.wettercam.data

enum class CaptureMode { PHOTO, VIDEO }
