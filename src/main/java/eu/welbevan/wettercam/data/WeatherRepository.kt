package eu.welbevan.wettercam.data

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.CancellationSignal
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import java.util.Locale
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.tasks.await

/**
 * Wählt die Wetterquelle abhängig von Modus und WLAN.
 *
 * Ist Home Assistant aktiv, liefert Open-Meteo zusätzlich eine Basis aus dem
 * Gerätestandort, die Lücken der HA-Werte füllt und einspringt, wenn Home
 * Assistant nicht erreichbar ist. Ohne HA-Einrichtung wird Open-Meteo genutzt.
 */
class WeatherRepository(
    private val appContext: Context,
    private val settings: Settings,
) {
    // Cache der Open-Meteo-Basis für die Verschachtelung (mit HA).
    private var baseReading: WeatherReading? = null
    private var baseAtMillis = 0L

    // Ortsname der letzten Basis, falls HA selbst keinen Namen vorgibt.
    private var baseLabel: String? = null

    /** Welche Quelle die App zu laden auffordern soll. */
    suspend fun resolveActiveSourceType(): WeatherSourceType {
        if (!settings.hasHomeAssistantConfig) return WeatherSourceType.OPEN_METEO
        return when (settings.mode) {
            SourceMode.HOME -> WeatherSourceType.HOME_ASSISTANT
            SourceMode.AWAY -> WeatherSourceType.OPEN_METEO
            SourceMode.AUTO -> if (isOnHomeWifi()) WeatherSourceType.HOME_ASSISTANT
            else WeatherSourceType.OPEN_METEO
        }
    }

    suspend fun currentReading(): WeatherResult {
        val type = resolveActiveSourceType()
        if (type == WeatherSourceType.HOME_ASSISTANT && !settings.hasHomeAssistantConfig) {
            return WeatherResult.Error("Home Assistant ist nicht eingerichtet")
        }
        if (type == WeatherSourceType.OPEN_METEO) {
            val loc = lastLocation()
                ?: return WeatherResult.Error("Kein Standort verfügbar")
            return OpenMeteoSource(loc.first, loc.second, loc.third).fetch()
        }

        // HA liefert die Hauptwerte. Open-Meteo füllt die Felder, die HA nicht
        // kennt, und springt ein, wenn HA nicht erreichbar ist.
        // Basis aus dem Gerätestandort.
        val base = currentBaseReading()

        val source = HomeAssistantSource(
            settings.haBaseUrl,
            settings.haToken,
            settings.haEntity,
            settings.haLabel.ifBlank { null },
            settings.haMapping,
        )
        val ha = source.fetch()
        return when (ha) {
            is WeatherResult.Success -> WeatherResult.Success(layerHaOverBase(ha.reading, base))
            // HA nicht erreichbar: mit der Basis weiter, sonst den Fehler zeigen.
            is WeatherResult.Error -> if (base != null) {
                // The cached base may be up to 10 minutes old. The timestamp is set to this
                // request.
                WeatherResult.Success(
                    base.copy(timestampMillis = System.currentTimeMillis()),
                    "Home Assistant nicht erreichbar — Werte von Open-Meteo",
                )
            } else ha
        }
    }

    /** HA-Hauptwerte gewinnen, Open-Meteo ergänzt nur übrige Lücken. */
    private fun layerHaOverBase(ha: WeatherReading, base: WeatherReading?): WeatherReading {
        val baseName = baseLabel
        // Only when no HA label is set, since HomeAssistantSource then received null.
        val named = if (settings.haLabel.isBlank() && baseName != null) {
            ha.copy(locationLabel = baseName)
        } else ha
        return if (base != null) named.fillMissingFrom(base) else named
    }

    /** Cachet die Basis: 10 Min nach Erfolg, 1 Min solange keine Basis vorliegt. */
    private suspend fun currentBaseReading(): WeatherReading? {
        val now = System.currentTimeMillis()
        // baseAtMillis starts at 0, so the first call always fetches. After that, a failed refresh
        // keeps the previous base and retries only after 10 minutes.
        val maxAge = if (baseReading != null) BASE_CACHE_MILLIS else BASE_RETRY_MILLIS
        if (now - baseAtMillis > maxAge) {
            baseAtMillis = now // schon jetzt: verhindert Retry-Sturm bei Fehlern
            // Harte Obergrenze für den Basis-Abruf.
            withTimeoutOrNull(BASE_FETCH_TIMEOUT_MS) {
                val loc = lastLocation() ?: return@withTimeoutOrNull
                // "Standort" is only the fallback from reverseGeocode. Skipping it keeps an
                // earlier real place name.
                if (loc.third != "Standort") {
                    baseLabel = loc.third
                }
                val result = OpenMeteoSource(loc.first, loc.second, loc.third).fetch()
                if (result is WeatherResult.Success) baseReading = result.reading
            }
        }
        return baseReading
    }

    /** Gerätestandort samt Anzeigename. */
    private suspend fun lastLocation(): Triple<Double, Double, String>? {
        val location = deviceLocation() ?: return null
        val label = reverseGeocode(location.latitude, location.longitude)
        return Triple(location.latitude, location.longitude, label)
    }

    /** Erst Play Services, sonst der LocationManager des Systems. */
    private suspend fun deviceLocation(): Location? {
        val start = System.currentTimeMillis()
        fun took() = System.currentTimeMillis() - start

        fusedLocation()?.let {
            Log.d(TAG, "Standort über Play Services nach ${took()} ms")
            return it
        }
        val location = systemLocation()
        Log.d(
            TAG,
            if (location == null) "Kein Standort ermittelbar, ${took()} ms vergeblich"
            else "Standort über LocationManager (${location.provider}) nach ${took()} ms",
        )
        return location
    }

    /** Aktueller Standort über Play Services, sonst deren zuletzt bekannter. */
    private suspend fun fusedLocation(): Location? = runCatching {
        val client = LocationServices.getFusedLocationProviderClient(appContext)
        // getCurrentLocation can complete with null. In that case the last known location is
        // tried.
        client.getCurrentLocation(Priority.PRIORITY_BALANCED_POWER_ACCURACY, null).await()
            ?: client.lastLocation.await()
    }.getOrElse { e ->
        coroutineContext.ensureActive()
        Log.d(TAG, "Fused Location nicht nutzbar: ${e.javaClass.simpleName}")
        null
    }

    /**
     * Standort über den LocationManager: ein ausreichend frischer, zuletzt
     * bekannter Fix gewinnt; sonst wird je Provider innerhalb einer gemeinsamen
     * Frist ein frischer Fix angefordert. Ohne Erfolg bleibt der alte Fix.
     */
    private suspend fun systemLocation(): Location? {
        val lm = appContext.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            ?: return null

        fun enabled(provider: String) =
            runCatching { lm.isProviderEnabled(provider) }.getOrDefault(false)

        val active = buildList {
            // FUSED_PROVIDER exists only from API 31.
            if (Build.VERSION.SDK_INT >= 31) add(LocationManager.FUSED_PROVIDER)
            add(LocationManager.NETWORK_PROVIDER)
            add(LocationManager.GPS_PROVIDER)
        }.filter { enabled(it) }

        // The passive provider adds fixes that other apps requested. The newest fix wins, even
        // from a disabled-in-list provider.
        val known = (active + LocationManager.PASSIVE_PROVIDER)
            .filter { enabled(it) }
            .mapNotNull { p -> runCatching { lm.getLastKnownLocation(p) }.getOrNull() }
            .maxByOrNull { it.time }
        // Younger than 10 minutes counts as fresh, so no new fix is requested.
        if (known != null && System.currentTimeMillis() - known.time < KNOWN_LOCATION_MAX_AGE) {
            return known
        }

        // Nur GPS braucht für einen Fix deutlich länger.
        val deadline = System.currentTimeMillis() +
            if (active.any { it != LocationManager.GPS_PROVIDER }) SYSTEM_FIX_TIMEOUT_MS
            else GNSS_ONLY_TIMEOUT_MS

        // Providers are tried in order (fused, network, GPS), each with only the time still left
        // before one common deadline. The first non-null fix wins. Example: if network uses up the
        // whole 8 s, GPS is skipped.
        val fresh = active.firstNotNullOfOrNull { p ->
            val left = deadline - System.currentTimeMillis()
            if (left <= 0L) null
            else withTimeoutOrNull(left) { currentSystemFix(lm, p) }
        }
        // A stale known fix still beats no location at all.
        return fresh ?: known
    }

    private suspend fun currentSystemFix(lm: LocationManager, provider: String): Location? =
        suspendCancellableCoroutine { cont ->
            val signal = CancellationSignal()
            // A timeout from withTimeoutOrNull also stops the pending platform request, not just
            // the wait for it.
            cont.invokeOnCancellation { signal.cancel() }
            runCatching {
                LocationManagerCompat.getCurrentLocation(
                    lm, provider, signal, ContextCompat.getMainExecutor(appContext),
                ) { location ->
                    if (cont.isActive) cont.resume(location)
                }
            }.onFailure {
                // If the request throws at once, for example without location permission, this
                // resumes with null rather than leaving the coroutine suspended until the shared
                // deadline runs out.
                if (cont.isActive) cont.resume(null)
            }
        }

    private suspend fun reverseGeocode(lat: Double, lon: Double): String {
        if (!Geocoder.isPresent()) return "Standort"
        // Place names come out in German.
        val geocoder = Geocoder(appContext, Locale.GERMANY)
        val addr = runCatching {
            if (Build.VERSION.SDK_INT >= 33) {
                // Only the listener API is asynchronous, so only it gets the 4 s limit. The older
                // call blocks.
                withTimeoutOrNull(4_000L) {
                    suspendCancellableCoroutine<Address?> { cont ->
                        geocoder.getFromLocation(lat, lon, 1, object : Geocoder.GeocodeListener {
                            override fun onGeocode(addresses: MutableList<Address>) {
                                cont.resume(addresses.firstOrNull())
                            }

                            override fun onError(errorMessage: String?) {
                                cont.resume(null)
                            }
                        })
                    }
                }
            } else {
                @Suppress("DEPRECATION")
                geocoder.getFromLocation(lat, lon, 1)?.firstOrNull()
            }
        }.getOrNull()
        return addr?.let { placeLabel(it) } ?: "Standort"
    }

    /** Ort, bei abweichendem Ortsteil als „Ort/Ortsteil“. */
    private fun placeLabel(address: Address): String? {
        // If there is no locality, the label falls back to the district and then to the state.
        val city = address.locality ?: address.subAdminArea ?: address.adminArea
        val district = address.subLocality
        return when {
            // Example: "Köln/Ehrenfeld". If the district matches the city, only the city is shown.
            city != null && !district.isNullOrBlank() && !district.equals(city, ignoreCase = true) ->
                "$city/$district"
            city != null -> city
            !district.isNullOrBlank() -> district
            else -> null
        }
    }

    private suspend fun isOnHomeWifi(): Boolean {
        val home = settings.homeSsid
        // An empty home SSID never matches, so AUTO then uses Open-Meteo.
        if (home.isBlank()) return false
        // If the SSID cannot be read, this counts as not at home.
        val ssid = currentWifiSsid(appContext) ?: return false
        return ssid.equals(home, ignoreCase = true)
    }

    private companion object {
        const val TAG = "WetterCam"

        /**
         * 10 minutes after a successful base fetch, 1 minute while none exists.
         */
        const val BASE_CACHE_MILLIS = 600_000L
        const val BASE_RETRY_MILLIS = 60_000L
        const val BASE_FETCH_TIMEOUT_MS = 4_000L

        /** Bis zu diesem Alter gilt ein zuletzt bekannter Fix als frisch genug. */
        const val KNOWN_LOCATION_MAX_AGE = 600_000L

        /**
         * 8 s when a non-GPS provider is active, 20 s when only GPS is.
         */
        const val SYSTEM_FIX_TIMEOUT_MS = 8_000L
        const val GNSS_ONLY_TIMEOUT_MS = 20_000L
    }
}
