/*
 * Focus setting whose next() cycles AUTO, INFINITY, MANUAL and then wraps back to AUTO.
 */
package eu.welbevan.wettercam.data

enum class FocusMode(val label: String) {
    AUTO("AF"),
    INFINITY("∞"),
    MANUAL("MF");

    fun next(): FocusMode = entries[(ordinal + 1) % entries.size]
}
