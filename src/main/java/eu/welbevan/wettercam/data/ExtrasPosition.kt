/*
 * Placement choices for extras: switched off, or one of four sides.
 */
package eu.welbevan.wettercam.data

enum class ExtrasPosition { OFF, LEFT, RIGHT, TOP, BOTTOM }
