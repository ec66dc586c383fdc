/*
 * Reads the SSID of the current Wi-Fi connection, or returns null. currentWifiSsid first tries the
 * immediate read in syncWifiSsid. If that finds nothing on API 29+, it listens for Wi-Fi network
 * updates for up to 4 seconds. Every path strips surrounding quotes and filters the result through
 * cleanSsid.
 */
package eu.welbevan.wettercam.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Aktuelle WLAN-SSID — oder null. Zuerst synchron gelesen, sonst per
 * ConnectivityManager-Callback (API 29+, höchstens 4 s);
 * "<unknown ssid>"/leer wird verworfen.
 */
suspend fun currentWifiSsid(context: Context): String? {
    // A known SSID returns here without registering any callback.
    syncWifiSsid(context)?.let { return it }
    // The callback path reads transportInfo, which only exists from API 29, so older devices stop
    // here.
    if (android.os.Build.VERSION.SDK_INT < 29) return null
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // On timeout the coroutine is cancelled, which runs the cancellation handler that unregisters
    // the callback, and the result is null.
    return withTimeoutOrNull(4_000L) {
        suspendCancellableCoroutine { cont ->
            val request = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build()
            val cb = object : ConnectivityManager.NetworkCallback() {
                override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                    // Updates without a usable SSID return early, so the callback stays registered
                    // and waits for a later update.
                    val ssid = (caps.transportInfo as? WifiInfo)?.ssid?.trim('"')?.cleanSsid() ?: return
                    // The callback can fire repeatedly, and the continuation may be resumed only
                    // once.
                    if (cont.isActive) {
                        cont.resume(ssid)
                        try { cm.unregisterNetworkCallback(this) } catch (_: Throwable) {}
                    }
                }
            }
            // This is installed before registering, so a timeout always unregisters the callback.
            cont.invokeOnCancellation { try { cm.unregisterNetworkCallback(cb) } catch (_: Throwable) {} }
            // A failed registration resumes with null at once instead of waiting the full 4
            // seconds.
            try { cm.registerNetworkCallback(request, cb) } catch (_: Throwable) { if (cont.isActive) cont.resume(null) }
        }
    }
}

private fun syncWifiSsid(context: Context): String? {
    return try {
        // API 29+: nur zählen, wenn das aktive Netz Wi-Fi ist.
        if (android.os.Build.VERSION.SDK_INT >= 29) {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val active = cm.activeNetwork
            val caps = if (active != null) cm.getNetworkCapabilities(active) else null
            // A non-Wi-Fi active network falls through to the WifiManager read.
            if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                val ssid = (caps.transportInfo as? WifiInfo)?.ssid?.trim('"')?.cleanSsid()
                if (ssid != null) return ssid
            }
        }
        // Fallback (< API 29 bzw. wenn TransportInfo leer bleibt): klassischer WifiManager-Read.
        val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        wm.connectionInfo?.ssid?.trim('"')?.cleanSsid()
    } catch (_: Throwable) {
        // Any exception during either read yields null.
        null
    }
}

/**
 * For example, "\"Home\"" trimmed to "Home" is kept, while blank text or "<unknown ssid>" becomes
 * null.
 */
private fun String.cleanSsid(): String? =
    takeIf { it.isNotBlank() && it != "<unknown ssid>" }
