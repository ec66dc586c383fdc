package eu.welbevan.wettercam.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmarks
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TextButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import coil.compose.rememberAsyncImagePainter
import eu.welbevan.wettercam.data.BrandMode
import eu.welbevan.wettercam.data.ExtrasPosition
import eu.welbevan.wettercam.data.LogoSide
import eu.welbevan.wettercam.data.Settings
import eu.welbevan.wettercam.data.StampEdge
import eu.welbevan.wettercam.data.WeatherField
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Lime and Ash are internal so that other screens can use the same palette. Obsidian stays private
 * to this file.
 */
internal val Lime = Color(0xFF98C218)
private val Obsidian = Color(0xFF050505)
internal val Ash = Color(0xFFE7E1D6)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    settings: Settings,
    onSave: () -> Unit,
    onOpenGrid: () -> Unit,
    onOpenPresets: () -> Unit,
    onOpenStyle: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // ui stays null until the settings flow first emits. The LaunchedEffect below skips that null,
    // so the controls show their remember defaults until real values arrive.
    val ui by settings.settingsData.collectAsState(initial = null)

    // Geordnete Auswahl der anzuzeigenden Wetterwerte.
    val enabledFieldIds = remember { mutableStateListOf<String>() }

    // These are local working copies. Nothing is written back until the save button runs
    // saveSettings.
    var rawEnabled by remember { mutableStateOf(false) }
    var brandMode by remember { mutableStateOf(BrandMode.LOGO) }
    var logoScale by remember { mutableFloatStateOf(1f) }
    // Text values are kept as state holders rather than delegated properties, because saveSettings
    // receives the holders themselves.
    val logoPath = remember { mutableStateOf("") }
    val wordmarkText = remember { mutableStateOf("") }
    var extrasPosition by remember { mutableStateOf(ExtrasPosition.BOTTOM) }
    var fontScale by remember { mutableFloatStateOf(1f) }
    var stampEdge by remember { mutableStateOf(StampEdge.BOTTOM) }
    var logoSide by remember { mutableStateOf(LogoSide.LEFT) }
    var haEnabled by remember { mutableStateOf(false) }
    val haUrl = remember { mutableStateOf("") }
    val haToken = remember { mutableStateOf("") }
    val haSensorEntity = remember { mutableStateOf("") }
    val haLocalUrl = remember { mutableStateOf("") }
    val haHomeSsid = remember { mutableStateOf("") }
    var showMappings by remember { mutableStateOf(false) }
    // This is false while ui is still null. It reflects only the stored token, never what is typed
    // into haToken.
    val hasSavedToken = ui?.haToken?.isNotBlank() == true

    // Werte aus dem Store übernehmen, sobald der Flow sie liefert.
    LaunchedEffect(ui) {
        // This runs again on every new emission of ui. Each run overwrites all local edits with
        // the stored values, except the token field, which is never filled from the store.
        ui?.let { u ->
            enabledFieldIds.clear()
            // An empty stored list is shown as every WeatherField switched on, in enum order.
            // Clearing and re-adding keeps the list free of leftovers from an earlier emission.
            enabledFieldIds.addAll(u.enabledFieldIds.ifEmpty { WeatherField.entries.map { it.id } })
            rawEnabled = u.rawEnabled
            brandMode = u.brandMode
            // This clamps to the slider's range, so a stored value outside 0.5..3 never reaches
            // the Slider. For example, 4.0 is shown as 3.0.
            logoScale = u.logoScale.coerceIn(0.5f, 3f)
            logoPath.value = u.logoPath
            wordmarkText.value = u.wordmarkText
            extrasPosition = u.extrasPosition
            // This is the same clamp for the font slider's 0.6..2 range. For example, 0.3 is shown
            // as 0.6.
            fontScale = u.fontScale.coerceIn(0.6f, 2f)
            stampEdge = u.stampEdge
            logoSide = u.logoSide
            haEnabled = u.haEnabled
            haUrl.value = u.haUrl
            haSensorEntity.value = u.haSensorTempEntity
            haLocalUrl.value = u.haLocalUrl
            haHomeSsid.value = u.haHomeSsid
        }
    }

    // Logo aus der Galerie übernehmen und in den App-Speicher kopieren.
    val logoPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        scope.launch {
            // uri is null when the picker is cancelled. A null path also keeps the previous logo
            // rather than clearing it.
            val path = uri?.let { copyPickedLogo(context, it) }
            if (path != null) logoPath.value = path
        }
    }

    // Aktuellen WLAN-Namen ins Heim-WLAN-Feld übernehmen.
    val takeCurrentWifi: () -> Unit = {
        haHomeSsid.value = nudgeAppendSsid(haHomeSsid.value, currentWifiSsid(context))
    }

    // Standort-Berechtigung für den WLAN-Namen. Erst nach Erteilung wird die
    // SSID ausgelesen und ins Feld geschrieben.
    val locationLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) takeCurrentWifi()
    }

    // The text field colours are resolved once and shared by every text field on this screen.
    val textFieldColors = fieldColors()

    Scaffold(
        containerColor = Obsidian,
        topBar = {
            TopAppBar(
                title = { Text("Einstellungen", fontFamily = FontFamily.Monospace) },
                navigationIcon = {
                    IconButton(onClick = onOpenGrid) {
                        Icon(Icons.Filled.GridView, contentDescription = "Galerie", tint = Lime)
                    }
                },
                actions = {
                    IconButton(onClick = onOpenPresets) {
                        Icon(Icons.Filled.Bookmarks, contentDescription = "Presets", tint = Lime)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Obsidian,
                    titleContentColor = Ash,
                    actionIconContentColor = Lime,
                ),
            )
        },
    ) { pad ->
        Column(
            modifier = Modifier
                .padding(pad)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            SectionTitle("Aufnahme")

            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("RAW (DNG) zusätzlich speichern",
                    modifier = Modifier.weight(1f), color = Ash, fontSize = 14.sp, fontFamily = FontFamily.Monospace)
                Switch(
                    checked = rawEnabled,
                    onCheckedChange = { rawEnabled = it },
                    colors = SwitchDefaults.colors(checkedThumbColor = Obsidian, checkedTrackColor = Lime,
                        uncheckedThumbColor = Ash.copy(alpha = 0.7f), uncheckedTrackColor = Color(0xFF141414)),
                )
            }
            Text(
                "Speichert pro Auslösung zusätzlich ein unbearbeitetes RAW-Negativ " +
                    "(Pictures/WetterCam/RAW) und das Original in Maximalqualität — " +
                    "neben dem gestempelten Foto. Braucht eine RAW-fähige Kamera, " +
                    "sonst bleibt es bei JPEG.",
                color = Ash.copy(alpha = 0.55f),
                fontFamily = FontFamily.Monospace,
            )

            HorizontalDivider(color = Ash.copy(alpha = 0.2f))
            SectionTitle("Logo")
            Text(
                "Eigenes PNG (am besten transparent) für den Foto-Stempel. " +
                    "Ohne Logo wird der Schriftzug „nord|LICHT“ gesetzt.",
                color = Ash.copy(alpha = 0.7f),
                fontFamily = FontFamily.Monospace,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Logo-Vorschau auf dunklem Grund.
                Box(
                    modifier = Modifier
                        .size(72.dp)
                        .background(Color(0xFF141414), RoundedCornerShape(10.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    // A blank path counts as no logo. Coil loads the stored path string directly
                    // for the preview.
                    if (logoPath.value.isNotBlank()) {
                        Image(
                            painter = rememberAsyncImagePainter(model = logoPath.value),
                            contentDescription = "Logo-Vorschau",
                            modifier = Modifier.padding(8.dp).fillMaxSize(),
                            contentScale = ContentScale.Fit,
                        )
                    } else {
                        Text("kein\nLogo", color = Ash.copy(alpha = 0.4f), fontSize = 10.sp,
                            fontFamily = FontFamily.Monospace)
                    }
                }
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    OutlinedButton(
                        onClick = { logoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                        border = BorderStroke(1.dp, Lime),
                    ) { Text(if (logoPath.value.isBlank()) "Logo wählen" else "Logo ersetzen", color = Lime) }
                    if (logoPath.value.isNotBlank()) {
                        // Removal only clears the local path. The stored logo changes only on
                        // save.
                        TextButton(onClick = { logoPath.value = "" }) { Text("Logo entfernen") }
                    }
                }
            }

            Text("Anzeige", color = Ash.copy(alpha = 0.7f), fontFamily = FontFamily.Monospace)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ChoiceChip("Logo", brandMode == BrandMode.LOGO) { brandMode = BrandMode.LOGO }
                ChoiceChip("Text", brandMode == BrandMode.TEXT) { brandMode = BrandMode.TEXT }
                ChoiceChip("Beides", brandMode == BrandMode.BOTH) { brandMode = BrandMode.BOTH }
            }
            OutlinedTextField(
                value = wordmarkText.value,
                onValueChange = { wordmarkText.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Schriftzug (leer = „nord|LICHT“)") },
                placeholder = { Text("nord|LICHT") },
                singleLine = true,
                colors = textFieldColors,
            )
            // This when covers every BrandMode without an else branch, so a new mode has to be
            // given a hint here before this compiles.
            val modeHint = when (brandMode) {
                BrandMode.LOGO -> "Nur das Logo wird gestempelt (ohne Logo der Schriftzug als Fallback)."
                BrandMode.TEXT -> "Nur der Schriftzug wird gestempelt."
                BrandMode.BOTH -> "Logo und Schriftzug erscheinen nebeneinander."
            }
            Text(modeHint, color = Ash.copy(alpha = 0.55f), fontFamily = FontFamily.Monospace)
            // Locale.GERMANY gives a decimal comma, so 1.5 is shown as "1,5×" whatever the device
            // locale is.
            Text("Logo-Größe  %.1f×".format(Locale.GERMANY, logoScale),
                color = Ash.copy(alpha = if (brandMode != BrandMode.TEXT) 0.7f else 0.3f),
                fontFamily = FontFamily.Monospace)
            // steps counts only the interior stops. 24 stops over 0.5..3 give 25 intervals of 0.1,
            // so values snap to 0.5, 0.6 … 3.0.
            Slider(
                value = logoScale, onValueChange = { logoScale = it },
                valueRange = 0.5f..3f, steps = 24,
                enabled = brandMode != BrandMode.TEXT,
                colors = SliderDefaults.colors(thumbColor = Lime, activeTrackColor = Lime,
                    inactiveTrackColor = Ash.copy(alpha = 0.3f)),
            )
            Spacer(Modifier.height(4.dp))
            SectionTitle("Platzierung")
            Text("Kante", color = Ash.copy(alpha = 0.7f), fontFamily = FontFamily.Monospace)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ChoiceChip("Unten", stampEdge == StampEdge.BOTTOM) { stampEdge = StampEdge.BOTTOM }
                ChoiceChip("Oben", stampEdge == StampEdge.TOP) { stampEdge = StampEdge.TOP }
            }
            Text("Logo-Seite", color = Ash.copy(alpha = 0.7f), fontFamily = FontFamily.Monospace)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ChoiceChip("Links", logoSide == LogoSide.LEFT) { logoSide = LogoSide.LEFT }
                ChoiceChip("Rechts", logoSide == LogoSide.RIGHT) { logoSide = LogoSide.RIGHT }
            }
            Text("Die Temperatur sitzt jeweils auf der gegenüberliegenden Seite.",
                color = Ash.copy(alpha = 0.55f), fontFamily = FontFamily.Monospace)

            HorizontalDivider(color = Ash.copy(alpha = 0.2f))
            SectionTitle("Wetter-Werte")
            Text(
                "Zusätzliche Werte als Leiste am Bildrand. Quelle Open-Meteo; bei " +
                    "der Home-Assistant-Einzelsensor-Quelle erscheint nur die Temperatur.",
                color = Ash.copy(alpha = 0.7f), fontFamily = FontFamily.Monospace,
            )
            Text("Position", color = Ash.copy(alpha = 0.7f), fontFamily = FontFamily.Monospace)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ChoiceChip("Aus", extrasPosition == ExtrasPosition.OFF) { extrasPosition = ExtrasPosition.OFF }
                ChoiceChip("Links", extrasPosition == ExtrasPosition.LEFT) { extrasPosition = ExtrasPosition.LEFT }
                ChoiceChip("Rechts", extrasPosition == ExtrasPosition.RIGHT) { extrasPosition = ExtrasPosition.RIGHT }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ChoiceChip("Oben", extrasPosition == ExtrasPosition.TOP) { extrasPosition = ExtrasPosition.TOP }
                ChoiceChip("Unten", extrasPosition == ExtrasPosition.BOTTOM) { extrasPosition = ExtrasPosition.BOTTOM }
            }
            Text(
                "Schriftgröße  %.1f×".format(Locale.GERMANY, fontScale),
                color = Ash.copy(alpha = if (extrasPosition != ExtrasPosition.OFF) 0.7f else 0.3f),
                fontFamily = FontFamily.Monospace,
            )
            // 13 interior stops over 0.6..2 give 14 intervals of 0.1, so values snap to 0.6, 0.7 …
            // 2.0.
            Slider(
                value = fontScale, onValueChange = { fontScale = it },
                valueRange = 0.6f..2f, steps = 13,
                enabled = extrasPosition != ExtrasPosition.OFF,
                colors = SliderDefaults.colors(thumbColor = Lime, activeTrackColor = Lime,
                    inactiveTrackColor = Ash.copy(alpha = 0.3f)),
            )
            WeatherField.entries.forEach { field ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        field.label,
                        modifier = Modifier.weight(1f),
                        color = if (extrasPosition == ExtrasPosition.OFF) Ash.copy(alpha = 0.4f) else Ash,
                        fontFamily = FontFamily.Monospace,
                        fontSize = 13.sp,
                    )
                    Switch(
                        checked = field.id in enabledFieldIds,
                        onCheckedChange = { checked ->
                            if (checked) {
                                // The guard keeps each id at most once. A newly enabled field is
                                // appended at the end, so the list order follows the order of
                                // switching on, not the row order shown here.
                                if (field.id !in enabledFieldIds) enabledFieldIds.add(field.id)
                            } else {
                                enabledFieldIds.remove(field.id)
                            }
                        },
                        enabled = extrasPosition != ExtrasPosition.OFF,
                        colors = SwitchDefaults.colors(checkedThumbColor = Obsidian, checkedTrackColor = Lime,
                            uncheckedThumbColor = Ash.copy(alpha = 0.7f), uncheckedTrackColor = Color(0xFF141414)),
                    )
                }
            }

            HorizontalDivider(color = Ash.copy(alpha = 0.2f))
            Row(verticalAlignment = Alignment.CenterVertically) {
                SectionTitle("Home Assistant")
                Spacer(Modifier.weight(1f))
                Switch(
                    checked = haEnabled,
                    onCheckedChange = { haEnabled = it },
                    colors = SwitchDefaults.colors(checkedThumbColor = Obsidian, checkedTrackColor = Lime,
                        uncheckedThumbColor = Ash.copy(alpha = 0.7f), uncheckedTrackColor = Color(0xFF141414)),
                )
            }
            Text(
                if (haEnabled)
                    "Aktiv: liefert im Modus „Zuhause“ oder bei erkanntem Heim-WLAN " +
                        "die Temperatur aus deinem HA-Sensor statt aus Open-Meteo."
                else
                    "Deaktiviert: die App nutzt ausschließlich Open-Meteo (GPS-Standort).",
                color = Ash.copy(alpha = 0.7f), fontFamily = FontFamily.Monospace,
            )
            // Every HA field and button below is gated on this one value.
            val haActive = haEnabled
            // Token-Eingabe ohne Autokorrektur, mit Passwort-Tastatur.
            val secretStyle = KeyboardOptions(
                autoCorrectEnabled = false,
                keyboardType = KeyboardType.Password,
            )
            OutlinedTextField(
                value = haUrl.value,
                onValueChange = { haUrl.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Home-Assistant-URL") },
                placeholder = { Text("http://homeassistant.example:8123") },
                singleLine = true, colors = textFieldColors, enabled = haActive,
            )
            // This field always starts empty and is never prefilled with the stored token. The
            // placeholder signals that one exists instead.
            OutlinedTextField(
                value = haToken.value,
                onValueChange = { haToken.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Long-lived Access Token") },
                placeholder = {
                    Text(if (hasSavedToken) "•••••• gespeichert — zum Ändern neu eingeben" else "")
                },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = secretStyle,
                colors = textFieldColors, enabled = haActive,
            )
            // Hinweis nur, wenn bereits ein Token gespeichert ist.
            if (hasSavedToken && haActive) {
                // This is shown only when a token is already stored and HA is switched on.
                Text(
                    "Token liegt verschlüsselt im Android Keystore. " +
                        "Feld leer lassen, um den gespeicherten zu behalten.",
                    color = Ash.copy(alpha = 0.55f), fontFamily = FontFamily.Monospace,
                )
            }

            OutlinedTextField(
                value = haSensorEntity.value,
                onValueChange = { haSensorEntity.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Sensor-Entity") },
                placeholder = { Text("sensor.aussentemperatur") },
                singleLine = true, colors = textFieldColors, enabled = haActive,
            )
            OutlinedTextField(
                value = haLocalUrl.value,
                onValueChange = { haLocalUrl.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Lokale URL im Heim-WLAN (optional)") },
                placeholder = { Text("http://homeassistant.example:8123") },
                singleLine = true, colors = textFieldColors, enabled = haActive,
            )
            OutlinedTextField(
                value = haHomeSsid.value,
                onValueChange = { haHomeSsid.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Heim-WLAN (SSID)") },
                placeholder = { Text("Mein WLAN") },
                singleLine = true, colors = textFieldColors, enabled = haActive,
            )

            val wifiStroke = BorderStroke(1.dp, if (haActive) Lime else Ash.copy(alpha = 0.3f))
            val wifiText = if (haActive) Lime else Ash.copy(alpha = 0.3f)
            // The SSID is read at once only if fine location is already granted. Otherwise the
            // permission is requested, and the field changes only when the callback reports a
            // grant. A denial leaves it untouched.
            OutlinedButton(
                onClick = {
                    val granted = ContextCompat.checkSelfPermission(
                        context, Manifest.permission.ACCESS_FINE_LOCATION,
                    ) == PackageManager.PERMISSION_GRANTED
                    if (granted) {
                        takeCurrentWifi()
                    } else {
                        locationLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = haActive,
                border = wifiStroke,
            ) {
                Text("Aktuelles WLAN übernehmen", color = wifiText, fontFamily = FontFamily.Monospace)
            }
            // When HA is off, these hints and the mapping button are hidden entirely, while the
            // fields above stay visible but disabled.
            if (haActive) {
                Text(
                    "Im Heimnetz den Button nutzen — braucht Standort-Berechtigung " +
                        "und aktivierten Standort.",
                    color = Ash.copy(alpha = 0.55f), fontFamily = FontFamily.Monospace,
                )
                // Öffnet die Zuordnung von HA-Entities zu einzelnen Wetterwerten.
                OutlinedButton(
                    onClick = { showMappings = true }, modifier = Modifier.fillMaxWidth(),
                    border = BorderStroke(1.dp, Lime),
                ) { Text("Sensoren von Home Assistant zuordnen", color = Lime) }
                Text(
                    "Optional: jedem Wetterwert eine eigene HA-Entity geben (Wind, " +
                        "Regen, Druck …). Was hier zugeordnet ist, hat Vorrang vor der " +
                        "einzelnen Sensor-Entity oben.",
                    color = Ash.copy(alpha = 0.55f), fontFamily = FontFamily.Monospace,
                )
            }

            // Text values go in as their state holders, while the other settings are passed as the
            // values read at the moment of the click.
            Button(
                onClick = {
                    saveSettings(
                        settings, context,
                        enabledFieldIds, onSave,
                        logoPath, wordmarkText, brandMode,
                        logoScale, extrasPosition, fontScale,
                        rawEnabled, stampEdge, logoSide, haEnabled,
                        haUrl, haToken, haSensorEntity, haLocalUrl, haHomeSsid,
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = Lime, contentColor = Obsidian),
            ) { Text("Speichern", fontWeight = FontWeight.Bold) }
            Spacer(Modifier.height(24.dp))

        }
    }
}

// --- Hilfs-Composables -------------------------------------------------------

/** Auswahlchip. */
@Composable
internal fun ChoiceChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // Colours swap for the selected chip: lime background with dark text, otherwise transparent
    // with light text.
    val bg = if (selected) Lime else Color.Transparent
    val fg = if (selected) Obsidian else Ash
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(bg)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label, color = fg, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold)
        }
    }
}

/** Liest die aktuelle WLAN-SSID. */
@Suppress("DEPRECATION")
private fun currentWifiSsid(context: Context): String {
    // The application context is used, so the WifiManager is not tied to the calling activity.
    val wm = context.applicationContext
        .getSystemService(Context.WIFI_SERVICE) as WifiManager
    // The platform reports the SSID wrapped in double quotes when it decodes as text, and those
    // quotes are stripped here. A null connection info yields an empty string, which
    // nudgeAppendSsid treats as nothing to add.
    return wm.connectionInfo?.ssid?.removeSurrounding("\"").orEmpty()
}

/**
 * Übernahme-Logik fürs WLAN-Feld. Ist das Feld leer, wird der WLAN-Name
 * vorausgefüllt; sonst wird er mit Komma angehängt (für mehrere Netze). Ein
 * doppelter Name wird nicht nochmal angehängt.
 */
internal fun nudgeAppendSsid(current: String, ssid: String): String {
    // A blank SSID leaves the field unchanged, so a failed read never wipes what was typed.
    if (ssid.isBlank()) return current
    // Entries are trimmed and empty pieces are dropped, so " Home, ,Office " becomes [Home,
    // Office]. The match is exact and case-sensitive, so "home" and "Home" count as different
    // names.
    val entries = current.split(",").map { it.trim() }.filter { it.isNotEmpty() }
    // Examples: "" plus "Home" gives "Home". "Home" plus "Office" gives "Home, Office". "Home,
    // Office" plus "Office" stays as it is.
    return when {
        // Leer → der WLAN-Name wird direkt eingesetzt.
        entries.isEmpty() -> ssid
        // Bereits vorhanden → unverändert lassen.
        ssid in entries -> current
        // Sonst mit Komma anfügen, bestehende Namen bleiben.
        else -> "$current, $ssid"
    }
}
