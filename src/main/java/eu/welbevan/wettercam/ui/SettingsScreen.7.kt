package eu.welbevan.wettercam.ui

import androidx.compose.ui.graphics.Color

// Chip text colours: dark on a selected chip, light otherwise.
private val Obsidian = Color(0xFF050505)
/**
 * Internal, unlike Obsidian, so other files in this module can use it.
 */
internal val Ash = Color(0xFFE7E1D6)
