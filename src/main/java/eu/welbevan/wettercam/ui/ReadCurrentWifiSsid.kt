/*
 * Reads the connected Wi-Fi name into Compose state. When currentWifiSsid returns null, the state
 * keeps its previous value, and a long toast explains how to retry or enter the name manually.
 */
package eu.welbevan.wettercam.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import eu.welbevan.wettercam.data.currentWifiSsid

/**
 * Liest den aktuellen WLAN-Namen; lässt er sich nicht lesen, erscheint ein Hinweis.
 */
internal suspend fun readCurrentWifiSsid(
    context: Context,
    ssid: MutableState<String>,
) {
    val current = currentWifiSsid(context)
    if (current != null) {
        ssid.value = current
    } else {
        Toast.makeText(
            context,
            "WLAN-Name ließ sich nicht lesen — bei „Genauem Standort\" + aktivem WLAN " +
                "einmal erneut tippen; sonst den Namen oben manuell eintragen.",
            Toast.LENGTH_LONG,
        ).show()
    }
}
