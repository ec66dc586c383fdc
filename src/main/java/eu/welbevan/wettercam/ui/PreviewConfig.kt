/*
 * Bundles the stamp layout, branding, aspect ratio and weather-extras choices into one immutable
 * value.
 */
package eu.welbevan.wettercam.ui

import eu.welbevan.wettercam.data.AspectRatioOption
import eu.welbevan.wettercam.data.BrandMode
import eu.welbevan.wettercam.data.ExtrasPosition
import eu.welbevan.wettercam.data.LogoSide
import eu.welbevan.wettercam.data.StampEdge
import eu.welbevan.wettercam.data.WeatherField

/**
 * Being a data class with only val properties, two configs with equal settings compare equal, and
 * changing a setting means building a new instance, such as through copy; logoUri alone may be
 * null.
 */
data class PreviewConfig(
    val edge: StampEdge,
    val logoSide: LogoSide,
    val aspect: AspectRatioOption,
    val logoUri: String?,
    val brandText: String,
    val brandMode: BrandMode,
    val logoScale: Float,
    val extrasFields: List<WeatherField>,
    val extrasPosition: ExtrasPosition,
    val extrasScale: Float,
    val saveRaw: Boolean
)
