/*
 * Flash setting whose next() cycles OFF, AUTO, ON and then wraps back to OFF.
 */
package eu.welbevan.wettercam.data

enum class FlashMode(val label: String) {
    OFF("Aus"),
    AUTO("Auto"),
    ON("An");

    fun next(): FlashMode = entries[(ordinal + 1) % entries.size]
}
