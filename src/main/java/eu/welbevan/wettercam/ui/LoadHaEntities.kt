/*
 * Fetches Home Assistant entity IDs using the stored base URL and token, writes them into Compose
 * state, clears the loading flag, then shows a short toast.
 */
package eu.welbevan.wettercam.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import eu.welbevan.wettercam.data.Settings
import eu.welbevan.wettercam.data.fetchHaEntityIds

/** Loads entity IDs from Home Assistant. */
internal suspend fun loadHaEntities(
    settings: Settings,
    context: Context,
    entities: MutableState<List<String>>,
    loading: MutableState<Boolean>,
) {
    val ids = fetchHaEntityIds(settings.haBaseUrl, settings.haToken)
    entities.value = ids
    loading.value = false
    // An empty result shows a hint about the saved URL and token instead of a count.
    Toast.makeText(
        context,
        if (ids.isEmpty()) "Keine Entities geladen — Basis-URL/Token gespeichert?"
        else "${ids.size} Entities geladen",
        Toast.LENGTH_SHORT,
    ).show()
}
