/*
 * Result of a video save: branded file, raw file with failure cause, or failure.
 */
package eu.welbevan.wettercam.ui

import android.net.Uri

sealed interface VideoOutcome {
    data class Branded(val uri: Uri) : VideoOutcome
    data class RawOnly(val uri: Uri, val cause: Throwable) : VideoOutcome
    data class Failed(val cause: Throwable) : VideoOutcome
}
