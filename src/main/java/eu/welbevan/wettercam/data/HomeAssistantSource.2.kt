package eu.welbevan.wettercam.data

import android.util.Log
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray

private val haHttpClient: OkHttpClient by lazy {
    OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .build()
}

private fun haGet(url: String, token: String): Response =
    haHttpClient.newCall(
        Request.Builder().url(url).header("Authorization", "Bearer $token").build()
    ).execute()

/**
 * Listet die per Long-Lived-Token sichtbaren Wetterquellen einer
 * Home-Assistant-Instanz: `sensor.*` und `weather.*`, sortiert.
 */
suspend fun fetchHaEntityIds(baseUrl: String, token: String): List<String> =
    withContext(Dispatchers.IO) {
        // A blank URL or token returns an empty list without sending any request.
        if (baseUrl.isBlank() || token.isBlank()) return@withContext emptyList()
        // HTTP, network and parse failures all end as an empty list.
        runCatching {
            // Trailing slashes are stripped so the path never gets a double slash.
            haGet("${baseUrl.trimEnd('/')}/api/states", token).use { response ->
                if (response.code != 200) return@use emptyList()
                // An empty body parses as an empty array instead of throwing.
                val body = response.body?.string().orEmpty().ifBlank { "[]" }
                val arr = JSONArray(body)
                val ids = buildList {
                    for (i in 0 until arr.length()) {
                        // Non-object elements are skipped. A missing entity_id reads as "" and
                        // fails both prefix checks.
                        val id = arr.optJSONObject(i)?.optString("entity_id") ?: continue
                        if (id.startsWith("sensor.") || id.startsWith("weather.")) add(id)
                    }
                }
                ids.sorted()
            }
        }.onFailure { e ->
            Log.d("WetterCamHA", "HA Entities-Abruf fehlgeschlagen: ${e.javaClass.simpleName}: ${e.message}")
        }.getOrDefault(emptyList())
    }
