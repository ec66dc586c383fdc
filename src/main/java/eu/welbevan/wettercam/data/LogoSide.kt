/*
 * Enumerates the two horizontal sides, LEFT and RIGHT.
 */
package eu.welbevan.wettercam.data

enum class LogoSide {
    LEFT, RIGHT
}
