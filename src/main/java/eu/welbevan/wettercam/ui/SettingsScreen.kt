package eu.welbevan.wettercam.ui

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import eu.welbevan.wettercam.data.Settings

// Akzent- und Hintergrundfarbe.
internal val Lime = Color(0xFF98C218)
private val Obsidian = Color(0xFF050505)
// Helle Schrift.
internal val Ash = Color(0xFFE7E1D6)

@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun SettingsScreen(
    settings: Settings,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Das HA-Wertemapping laeuft als eigener Screen; der Editierzustand hier bleibt dabei erhalten.
    var mappingOpen by remember { mutableStateOf(false) }

    // Each field is seeded from settings only once, because remember has no key. A later settings
    // instance passed in does not reset the edits.
    var saveRaw by remember { mutableStateOf(settings.saveRaw) }
    var logoUri by remember { mutableStateOf(settings.logoUri) }
    var brandText by remember { mutableStateOf(settings.brandText) }
    var brandMode by remember { mutableStateOf(settings.brandMode) }
    var logoScale by remember { mutableFloatStateOf(settings.logoScale) }
    var stampEdge by remember { mutableStateOf(settings.stampEdge) }
    var logoSide by remember { mutableStateOf(settings.logoSide) }
    var extrasPosition by remember { mutableStateOf(settings.extrasPosition) }
    var extrasScale by remember { mutableFloatStateOf(settings.extrasScale) }
    // Editierbare Kopie der gespeicherten Wetterfelder.
    val weatherFieldIds = remember {
        mutableStateListOf<String>().apply { addAll(settings.weatherFieldIds) }
    }
    var homeAssistantEnabled by remember { mutableStateOf(settings.homeAssistantEnabled) }
    var haBaseUrl by remember { mutableStateOf(settings.haBaseUrl) }
    // Token niemals in die UI laden: nur "gesetzt" anzeigen, Eingabefeld startet leer.
    val hasToken = remember { settings.haToken.isNotBlank() }
    var haToken by remember { mutableStateOf("") }
    var haEntity by remember { mutableStateOf(settings.haEntity) }
    var haLabel by remember { mutableStateOf(settings.haLabel) }
    var homeSsid by remember { mutableStateOf(settings.homeSsid) }

    // A cancelled picker delivers a null uri. If persistLogo returns null, logoUri also keeps its
    // previous value.
    val logoPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        if (uri != null) persistLogo(context, uri)?.let { logoUri = it }
    }

    // Standort-Berechtigung anfragen, damit die SSID ueberhaupt gelesen werden darf.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            // homeSsid changes only through this callback once the permission is granted. A denial
            // only shows a toast and leaves it as is.
            readHomeSsid(context, scope) { homeSsid = it }
        } else {
            Toast.makeText(context, "Ohne Standort-Berechtigung kann das WLAN nicht gelesen werden.", Toast.LENGTH_LONG).show()
        }
    }

    // Disabled fields use lower alpha than unfocused ones (0.3 vs 0.6 for labels, 0.15 vs 0.4 for
    // borders), so they read as inactive.
    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = Ash,
        unfocusedTextColor = Ash,
        disabledTextColor = Ash.copy(alpha = 0.3f),
        focusedBorderColor = Lime,
        unfocusedBorderColor = Ash.copy(alpha = 0.4f),
        disabledBorderColor = Ash.copy(alpha = 0.15f),
        focusedLabelColor = Lime,
        unfocusedLabelColor = Ash.copy(alpha = 0.6f),
        disabledLabelColor = Ash.copy(alpha = 0.3f),
        cursorColor = Lime,
    )

    // HA-Wertemapping ist ein eigener Screen.
    if (mappingOpen) {
        HaMappingScreen(settings = settings, onClose = { mappingOpen = false })
        // The early return sits after every remember and launcher call, so those calls run on
        // every composition and the edited values and launchers survive while the mapping screen
        // is shown. Moving it above them would drop that state.
        return
    }

    Scaffold(
        topBar = { settingsTopBar(onBack) },
        containerColor = Obsidian,
    ) { padding ->
        settingsContent(fieldColors, hasToken, context, onPermissionGranted = { readHomeSsid(context, scope) { homeSsid = it } }, permissionLauncher, settings, onBack, onOpenMapping = { mappingOpen = true }, saveRaw, logoUri, logoPicker, brandText, brandMode, logoScale, stampEdge, logoSide, extrasPosition, extrasScale, weatherFieldIds, homeAssistantEnabled, haBaseUrl, haToken, haEntity, haLabel, homeSsid, padding)
    }
}
