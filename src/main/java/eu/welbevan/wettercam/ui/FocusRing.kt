package eu.welbevan.wettercam.ui

import androidx.compose.ui.geometry.Offset

/**
 * State for the focus ring UI overlay.
 */
internal data class FocusRing(
    val id: Int,
    val position: Offset,
    val locked: Boolean,
    val focused: Boolean?,
)
