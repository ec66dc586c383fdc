package eu.welbevan.wettercam.ui

import android.content.Context
import android.location.LocationManager
import android.widget.Toast
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.core.location.LocationManagerCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Opaque near-black top bar background; the title is drawn white to contrast with it.
 */
private val Obsidian = Color(0xFF050505)

/**
 * Prüft, ob der Standort aktiv ist, und liest dann im Hintergrund das aktuelle WLAN in [read].
 */
private fun requestWifiRead(context: Context, scope: CoroutineScope, read: MutableState<*>) {
    // Standort AUS? Dann verbirgt Android den WLAN-Namen.
    val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    if (!LocationManagerCompat.isLocationEnabled(lm)) {
        Toast.makeText(
            context,
            "Standort (GPS) ist AUS — Android verbirgt dann den WLAN-Namen. Bitte Standort aktivieren und erneut tippen.",
            Toast.LENGTH_LONG,
        ).show()
        // Nothing is launched or retried here; the read only starts on a later call once location
        // is enabled.
        return
    }
    // The read runs in the caller's scope, so it is cancelled with that scope, and this function
    // returns before it finishes.
    scope.launch { readCurrentWifi(context, read) }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SettingsTopBar(
    function: () -> Unit,
) {
    TopAppBar(
        title = {
            Text("WetterCam", style = MaterialTheme.typography.titleLarge, color = Color.White)
        },
        navigationIcon = {
            TextButton(onClick = function) { Text("Fertig") }
        },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = Obsidian),
    )
}
