package eu.welbevan.wettercam.ui

/**
 * Tracks whether the current touch sequence was a plain one-finger tap —
 * a second finger or the finger moving makes it something else.
 */
internal class TouchTracker {
    var moved = false
    var multiTouch = false

    /**
     * Both flags start false, so an untouched sequence counts as a tap.
     */
    val wasPlainTap: Boolean get() = !multiTouch && !moved
}
