/*
 * Renders the camera app's settings as a Compose screen and writes the edited values back into a
 * `Settings` object. `SettingsScreen` copies each setting once into remembered state holders.
 * `settingsContent` binds those holders to switches, chips, sliders and text fields, and its save
 * button passes their current values to `saveSettings`. A second screen, `HaMappingScreen` with
 * `HaMappingContent` and `EntityField`, assigns one Home Assistant entity per sensor slot and
 * saves that mapping on its own. Picked logos are copied into `filesDir/branding`, and
 * `pruneLogos` deletes every other file there when the settings are saved.
 */
package eu.welbevan.wettercam.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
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
import androidx.core.location.LocationManagerCompat
import coil.compose.rememberAsyncImagePainter
import eu.welbevan.wettercam.data.BrandMode
import eu.welbevan.wettercam.data.ExtrasPosition
import eu.welbevan.wettercam.data.HaSensorSlot
import eu.welbevan.wettercam.data.LogoSide
import eu.welbevan.wettercam.data.Settings
import eu.welbevan.wettercam.data.StampEdge
import eu.welbevan.wettercam.data.WeatherField
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Akzent- und Hintergrundfarbe.
internal val Lime = Color(0xFF98C218)
internal val Obsidian = Color(0xFF050505)
// Helle Schrift.
internal val Ash = Color(0xFFE7E1D6)

@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun SettingsScreen(
    settings: Settings,
    onBack: () -> Unit,
) {
    // Both launchers and the Wi-Fi read need a Context. The coroutine scope is tied to this
    // composable, so a Wi-Fi read that is still running ends when the screen leaves composition.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Das HA-Wertemapping laeuft als eigener Screen; der Editierzustand hier bleibt dabei erhalten.
    var mappingOpen by remember { mutableStateOf(false) }

    // Each `remember` has no key, so values are read from `settings` only on first composition.
    // Later changes to `settings` while the screen is open do not show here, and edits reach
    // `settings` only through `saveSettings`.
    val saveRaw = remember { mutableStateOf(settings.saveRaw) }
    val logoUri = remember { mutableStateOf(settings.logoUri) }
    val brandText = remember { mutableStateOf(settings.brandText) }
    val brandMode = remember { mutableStateOf(settings.brandMode) }
    val logoScale = remember { mutableFloatStateOf(settings.logoScale) }
    val stampEdge = remember { mutableStateOf(settings.stampEdge) }
    val logoSide = remember { mutableStateOf(settings.logoSide) }
    val extrasPosition = remember { mutableStateOf(settings.extrasPosition) }
    val extrasScale = remember { mutableFloatStateOf(settings.extrasScale) }
    // Editierbare Kopie der gespeicherten Wetterfelder.
    val weatherFieldIds = remember {
        // The list is filled with a copy of the saved ids. Toggling switches changes only this
        // list until save, where it is turned back into a set.
        mutableStateListOf<String>().apply { addAll(settings.weatherFieldIds) }
    }
    val homeAssistantEnabled = remember { mutableStateOf(settings.homeAssistantEnabled) }
    val haBaseUrl = remember { mutableStateOf(settings.haBaseUrl) }
    // Token niemals in die UI laden: nur "gesetzt" anzeigen, Eingabefeld startet leer.
    val hasToken = remember { settings.haToken.isNotBlank() }
    // The token field always starts empty. `saveSettings` overwrites the stored token only when
    // this value is not blank, so leaving the field empty keeps the saved token.
    val haToken = remember { mutableStateOf("") }
    val haEntity = remember { mutableStateOf(settings.haEntity) }
    val haLabel = remember { mutableStateOf(settings.haLabel) }
    val homeSsid = remember { mutableStateOf(settings.homeSsid) }

    val logoPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        if (uri != null) persistLogo(context, uri)?.let { logoUri.value = it }
    }

    // Standort-Berechtigung anfragen, damit die SSID ueberhaupt gelesen werden darf.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            // The permission was just granted, so the same path as the button's already-granted
            // case runs: check location mode, then read the SSID into `homeSsid`.
            requestWifiRead(context, scope, homeSsid)
        } else {
            // A denial only shows this toast. The button can be tapped again, which launches the
            // request again.
            Toast.makeText(context, "Ohne Standort-Berechtigung kann das WLAN nicht gelesen werden.", Toast.LENGTH_LONG).show()
        }
    }

    // The colours are shared by all text fields on the main screen. Disabled colours matter for
    // the Home Assistant fields, which are disabled while the integration switch is off.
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
        // `HaMappingScreen` gets the same `settings` object and writes its mapping into it
        // directly. The other edits held here stay unsaved until the main save button is pressed.
        HaMappingScreen(settings = settings, onBack = { mappingOpen = false })
        // The early return comes after every `remember` and launcher above. Those are still called
        // on each recomposition, so they keep their slots and values while the mapping screen is
        // shown.
        return
    }

    // The top bar's "Fertig" button calls `onBack` directly, so leaving that way discards unsaved
    // edits; only the save button writes them.
    Scaffold(
        topBar = { SettingsTopBar(onBack) },
        containerColor = Obsidian,
    ) { padding ->
        settingsContent(fieldColors, hasToken, context, onPermissionGranted = { requestWifiRead(context, scope, homeSsid) }, permissionLauncher, settings, onBack, onOpenMapping = { mappingOpen = true }, saveRaw, logoUri, logoPicker, brandText, brandMode, logoScale, stampEdge, logoSide, extrasPosition, extrasScale, weatherFieldIds, homeAssistantEnabled, haBaseUrl, haToken, haEntity, haLabel, homeSsid, padding)
    }
}

/**
 * Prüft, ob der Standort aktiv ist, und liest dann im Hintergrund das aktuelle WLAN in [read].
 */
private fun requestWifiRead(context: Context, scope: CoroutineScope, read: MutableState<String>) {
    // Standort AUS? Dann verbirgt Android den WLAN-Namen.
    val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    // If location is off, the SSID read is not started at all. The user gets a toast and must tap
    // the button again after enabling location.
    if (!LocationManagerCompat.isLocationEnabled(lm)) {
        Toast.makeText(
            context,
            "Standort (GPS) ist AUS — Android verbirgt dann den WLAN-Namen. Bitte Standort aktivieren und erneut tippen.",
            Toast.LENGTH_LONG,
        ).show()
        return
    }
    // The read runs in the screen's scope and receives the state holder itself, so whatever it
    // writes there appears in the home-Wi-Fi field.
    scope.launch { readCurrentWifiSsid(context, read) }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SettingsTopBar(
    onDone: () -> Unit,
) {
    // The top bar has no save action; its text button only runs the callback it is given.
    TopAppBar(
        title = {
            Text("WetterCam", style = MaterialTheme.typography.titleLarge, color = Color.White)
        },
        navigationIcon = {
            TextButton(onClick = onDone) { Text("Fertig") }
        },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = Obsidian),
    )
}

/** The settings body: every value of [Settings], edited in the state holders of [SettingsScreen]. */
@Composable
private fun settingsContent(
    textFieldColors: TextFieldColors,
    hasSavedToken: Boolean,
    context: Context,
    onPermissionGranted: () -> Unit,
    locationLauncher: ManagedActivityResultLauncher<String, Boolean>,
    settings: Settings,
    onSave: () -> Unit,
    onOpenMapping: () -> Unit,
    rawEnabledState: MutableState<Boolean>,
    logoPath: MutableState<String>,
    logoPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    wordmarkText: MutableState<String>,
    brandModeState: MutableState<BrandMode>,
    logoScaleState: MutableFloatState,
    stampEdgeState: MutableState<StampEdge>,
    logoSideState: MutableState<LogoSide>,
    extrasPositionState: MutableState<ExtrasPosition>,
    fontScaleState: MutableFloatState,
    enabledFieldIds: SnapshotStateList<String>,
    haEnabledState: MutableState<Boolean>,
    haUrl: MutableState<String>,
    haToken: MutableState<String>,
    haSensorEntity: MutableState<String>,
    haLabel: MutableState<String>,
    haHomeSsid: MutableState<String>,
    pad: PaddingValues,
) {
    // The `by` delegates read and write the holders owned by `SettingsScreen`. Changes therefore
    // survive recomposition of this function and the switch to the mapping screen.
    var rawEnabled by rawEnabledState
    var brandMode by brandModeState
    var logoScale by logoScaleState
    var stampEdge by stampEdgeState
    var logoSide by logoSideState
    var extrasPosition by extrasPositionState
    var fontScale by fontScaleState
    var haEnabled by haEnabledState
    // The outer padding comes from the Scaffold, so content is not hidden under the top bar.
    // `verticalScroll` is needed because the column is longer than the screen.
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
            // Toggling only changes the held value; `saveSettings` stores it as `saveRaw`.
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
                // `ImageOnly` limits the system picker to images. The result arrives in the
                // `logoPicker` callback in `SettingsScreen`.
                OutlinedButton(
                    onClick = { logoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                    border = BorderStroke(1.dp, Lime),
                ) { Text(if (logoPath.value.isBlank()) "Logo wählen" else "Logo ersetzen", color = Lime) }
                if (logoPath.value.isNotBlank()) {
                    // Removing only clears the reference. The file in `branding` stays until save,
                    // when `pruneLogos` deletes it because it no longer matches the kept URI.
                    TextButton(onClick = { logoPath.value = "" }, content = SettingsScreenContents.removeLogoLabel)
                }
            }
        }

        Text("Anzeige", color = Ash.copy(alpha = 0.7f), fontFamily = FontFamily.Monospace)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Only one of the three chips is shown as selected, because each compares the single
            // `brandMode` value.
            ChoiceChip("Logo", brandMode == BrandMode.LOGO) { brandMode = BrandMode.LOGO }
            ChoiceChip("Text", brandMode == BrandMode.TEXT) { brandMode = BrandMode.TEXT }
            ChoiceChip("Beides", brandMode == BrandMode.BOTH) { brandMode = BrandMode.BOTH }
        }
        OutlinedTextField(
            value = wordmarkText.value,
            onValueChange = { wordmarkText.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = SettingsScreenContents.brandTextLabel,
            placeholder = SettingsScreenContents.brandTextPlaceholder,
            singleLine = true,
            colors = textFieldColors,
        )
        // As an expression, this `when` must cover every `BrandMode` value. Adding a mode means
        // adding a hint here.
        val modeHint = when (brandMode) {
            BrandMode.LOGO -> "Nur das Logo wird gestempelt (ohne Logo der Schriftzug als Fallback)."
            BrandMode.TEXT -> "Nur der Schriftzug wird gestempelt."
            BrandMode.BOTH -> "Logo und Schriftzug erscheinen nebeneinander."
        }
        Text(modeHint, color = Ash.copy(alpha = 0.55f), fontFamily = FontFamily.Monospace)
        // With `Locale.GERMANY` the value uses a decimal comma, for example 1.5 is shown as
        // "1,5×". The label dims in text-only mode, matching the disabled slider below.
        Text("Logo-Größe  %.1f×".format(Locale.GERMANY, logoScale),
            color = Ash.copy(alpha = if (brandMode != BrandMode.TEXT) 0.7f else 0.3f),
            fontFamily = FontFamily.Monospace)
        // A range of 0.5 to 3 with 24 steps gives 26 stops, spaced (3 − 0.5) / 25 = 0.1 apart. The
        // slider is disabled in `TEXT` mode, but its value is kept and still saved.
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
            // Edge and logo side are independent choices; the hint below describes how the
            // temperature is placed relative to the logo side.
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
            // Five positions are split across two rows of chips; all of them write the same
            // `extrasPosition` state.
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
        // A range of 0.6 to 2 with 13 steps gives 15 stops spaced 0.1 apart. It and the field
        // switches are disabled when the bar is off, but their values stay and are saved.
        Slider(
            value = fontScale, onValueChange = { fontScale = it },
            valueRange = 0.6f..2f, steps = 13,
            enabled = extrasPosition != ExtrasPosition.OFF,
            colors = SliderDefaults.colors(thumbColor = Lime, activeTrackColor = Lime,
                inactiveTrackColor = Ash.copy(alpha = 0.3f)),
        )
        // Rows follow the declaration order of `WeatherField`. Ids already stored that match no
        // current entry stay in the list and are saved again.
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
                            // The contains check keeps the list free of duplicates even if the
                            // callback runs twice for the same state.
                            if (field.id !in enabledFieldIds) enabledFieldIds.add(field.id)
                        } else {
                            // `remove` drops only the first occurrence, which is enough here
                            // because the add path prevents duplicates.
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
        // One flag gates every Home Assistant field, the Wi-Fi button and the mapping section
        // below.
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
            label = SettingsScreenContents.haUrlLabel,
            placeholder = SettingsScreenContents.haUrlPlaceholder,
            singleLine = true, colors = textFieldColors, enabled = haActive,
        )
        // The password transformation masks the typed token. The placeholder only says whether one
        // is already stored and never shows its value.
        OutlinedTextField(
            value = haToken.value,
            onValueChange = { haToken.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = SettingsScreenContents.haTokenLabel,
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
            label = SettingsScreenContents.haEntityLabel,
            placeholder = SettingsScreenContents.haEntityPlaceholder,
            singleLine = true, colors = textFieldColors, enabled = haActive,
        )
        OutlinedTextField(
            value = haLabel.value,
            onValueChange = { haLabel.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = SettingsScreenContents.displayNameLabel,
            placeholder = SettingsScreenContents.displayNamePlaceholder,
            singleLine = true, colors = textFieldColors, enabled = haActive,
        )
        // Several network names can be entered comma-separated; the text is stored as typed.
        OutlinedTextField(
            value = haHomeSsid.value,
            onValueChange = { haHomeSsid.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = SettingsScreenContents.homeSsidLabel,
            placeholder = SettingsScreenContents.homeSsidPlaceholder,
            singleLine = true, colors = textFieldColors, enabled = haActive,
        )

        // The button's border and text are dimmed by hand when Home Assistant is off, because the
        // custom colours set here would otherwise hide the disabled state.
        val wifiStroke = BorderStroke(1.dp, if (haActive) Lime else Ash.copy(alpha = 0.3f))
        val wifiText = if (haActive) Lime else Ash.copy(alpha = 0.3f)
        // Permission is checked at click time, so a grant or revoke made in system settings
        // meanwhile is noticed. Both branches end in `requestWifiRead`: directly, or through the
        // launcher callback after a grant.
        OutlinedButton(
            onClick = {
                val granted = ContextCompat.checkSelfPermission(
                    context, Manifest.permission.ACCESS_FINE_LOCATION,
                ) == PackageManager.PERMISSION_GRANTED
                if (granted) {
                    onPermissionGranted()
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
        // The hint and the mapping entry are shown only while the integration is on.
        if (haActive) {
            Text(
                "Im Heimnetz den Button nutzen — braucht Standort-Berechtigung " +
                    "und aktivierten Standort.",
                color = Ash.copy(alpha = 0.55f), fontFamily = FontFamily.Monospace,
            )
            // Öffnet die Zuordnung von HA-Entities zu einzelnen Wetterwerten.
            OutlinedButton(
                onClick = onOpenMapping, modifier = Modifier.fillMaxWidth(),
                border = BorderStroke(1.dp, Lime),
                content = SettingsScreenContents.openMappingLabel,
            )
            Text(
                "Optional: jedem Wetterwert eine eigene HA-Entity geben (Wind, " +
                    "Regen, Druck …). Was hier zugeordnet ist, hat Vorrang vor der " +
                    "einzelnen Sensor-Entity oben.",
                color = Ash.copy(alpha = 0.55f), fontFamily = FontFamily.Monospace,
            )
        }

        // Every value is passed as read at the moment of the click.
        Button(
            onClick = {
                saveSettings(
                    settings, context,
                    enabledFieldIds, onSave,
                    logoPath.value, wordmarkText.value, brandMode,
                    logoScale, extrasPosition, fontScale,
                    rawEnabled, stampEdge, logoSide, haEnabled,
                    haUrl.value, haToken.value, haSensorEntity.value, haLabel.value, haHomeSsid.value,
                )
            },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = Lime, contentColor = Obsidian),
            content = SettingsScreenContents.saveLabel,
        )
        // The bottom spacer keeps the save button from sitting flush against the end of the scroll
        // area.
        Spacer(Modifier.height(24.dp))

    }
}

// --- Hilfs-Composables -------------------------------------------------------

/** Auswahlchip. */
@Composable
internal fun ChoiceChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // Selection is shown only by colour, with the accent as background and dark text when
    // selected. The chip keeps no state of its own; the caller decides `selected` and updates it
    // in `onClick`.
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
    // The application context is used for the Wi-Fi service.
    val wm = context.applicationContext
        .getSystemService(Context.WIFI_SERVICE) as WifiManager
    // Android reports SSIDs wrapped in double quotes. `removeSurrounding` strips them only when
    // both ends are quotes. A null connection info or SSID gives an empty string.
    return wm.connectionInfo?.ssid?.removeSurrounding("\"").orEmpty()
}

/**
 * Übernahme-Logik fürs WLAN-Feld. Ist das Feld leer, wird der WLAN-Name
 * vorausgefüllt; sonst wird er mit Komma angehängt (für mehrere Netze). Ein
 * doppelter Name wird nicht nochmal angehängt.
 */
internal fun nudgeAppendSsid(current: String, ssid: String): String {
    // A blank SSID leaves the field as it was.
    if (ssid.isBlank()) return current
    // Splitting on commas and trimming makes " Home ,, Office " into ["Home", "Office"]. Empty
    // pieces are dropped, so a field of only commas or spaces counts as empty.
    val entries = current.split(",").map { it.trim() }.filter { it.isNotEmpty() }
    // For example, current "Home, Office" with ssid "Cafe" gives "Home, Office, Cafe", and ssid
    // "Home" leaves it unchanged. The comparison is exact and case-sensitive, and the appended
    // text keeps `current` untrimmed, as typed.
    return when {
        // Leer → der WLAN-Name wird direkt eingesetzt.
        entries.isEmpty() -> ssid
        // Bereits vorhanden → unverändert lassen.
        ssid in entries -> current
        // Sonst mit Komma anfügen, bestehende Namen bleiben.
        else -> "$current, $ssid"
    }
}

@Composable private fun SectionTitle(text: String) {
    Text(
        text,
        fontSize = 15.sp, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold,
        color = Ash,
    )
}

/**
 * Copies the picked image into app-internal storage and returns its file:// URI,
 * or null if the source can't be opened or the copy fails.
 */
private fun persistLogo(context: Context, source: Uri): String? = runCatching {
    // `mkdirs` is harmless when the folder already exists. The name carries the current time in
    // milliseconds, so each pick creates a new file rather than overwriting the logo still in use.
    val dir = File(context.filesDir, "branding").apply { mkdirs() }
    val file = File(dir, "logo_${System.currentTimeMillis()}.png")
    // The `return null` inside the inline `use`/elvis chain leaves `persistLogo` itself when the
    // resolver returns no stream. Exceptions from opening or copying are caught by `runCatching`
    // and also give null. The file is always named `.png`, whatever the picked format.
    context.contentResolver.openInputStream(source)?.use { input ->
        FileOutputStream(file).use { output -> input.copyTo(output) }
    } ?: return null
    Uri.fromFile(file).toString()
}.getOrNull()

/** Removes stored logo files other than the one referenced by [keepUri]. */
private fun pruneLogos(context: Context, keepUri: String) {
    runCatching {
        val keep = keepUri.takeIf { it.startsWith("file://") }?.let { Uri.parse(it).lastPathSegment }
        // `listFiles` returns null when the folder is missing, and then nothing is deleted. Any
        // exception is swallowed by `runCatching`, so saving goes on even if cleanup fails.
        File(context.filesDir, "branding").listFiles()?.forEach { f ->
            if (f.name != keep) f.delete()
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun HaMappingScreen(settings: Settings, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Every slot id is pre-filled, with "" for slots missing from the saved mapping, so
    // `mapping[slot.id]` has a value for every known slot. Saved keys that match no slot are not
    // copied in.
    val mapping = remember {
        mutableStateMapOf<String, String>().apply {
            val current = settings.haMapping
            HaSensorSlot.entries.forEach { put(it.id, current[it.id] ?: "") }
        }
    }
    // This stays empty until a fetch completes, so the fields offer no list before then.
    val sensors = remember { mutableStateOf<List<String>>(emptyList()) }
    // The flag disables the load button and switches its label while a fetch is running.
    val loading = remember { mutableStateOf(false) }

    // The colours are kept as a separate set from the main screen's, with no disabled variants,
    // because these fields are never disabled.
    val fc = OutlinedTextFieldDefaults.colors(
        focusedTextColor = Ash, unfocusedTextColor = Ash, cursorColor = Lime,
        focusedBorderColor = Lime, unfocusedBorderColor = Ash.copy(alpha = 0.4f),
        focusedLabelColor = Lime, unfocusedLabelColor = Ash.copy(alpha = 0.6f),
    )

    // The top bar's back button discards unsaved mapping edits; only "Speichern" writes them.
    Scaffold(
        containerColor = Obsidian,
        topBar = {
            TopAppBar(
                title = SettingsScreenContents.mappingTitle,
                navigationIcon = { TextButton(onClick = onBack, content = SettingsScreenContents.mappingBackLabel) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Obsidian),
            )
        },
    ) { pad ->
        HaMappingContent(pad, scope, settings, context, loading, sensors, mapping, fc, onBack)
    }
}

// ---- helpers ----

/** Adds or removes the field's id in the selected weather fields. */
private fun toggleField(fields: SnapshotStateList<String>, field: WeatherField, checked: Boolean) {
    // Same add-or-remove logic as the inline switch callback: add only when absent, so the list
    // never holds an id twice.
    if (checked) {
        if (!fields.contains(field.id)) fields.add(field.id)
    } else {
        fields.remove(field.id)
    }
}

/** Writes the edited screen values back into [s] and then calls [onSaved]. */
private fun saveSettings(
    s: Settings,
    context: Context,
    fields: SnapshotStateList<String>,
    onSaved: () -> Unit,
    logoUri: String, brandText: String, brandMode: BrandMode,
    logoScale: Float, extrasPosition: ExtrasPosition,
    extrasScale: Float, saveRaw: Boolean, stampEdge: StampEdge, logoSide: LogoSide,
    haEnabled: Boolean, haBaseUrl: String, haToken: String, haEntity: String,
    haLabel: String, homeSsid: String,
) {
    // The logo is pruned right after the new URI is assigned. Files picked during this session but
    // replaced or removed before saving are deleted here, along with the previously saved logo.
    s.logoUri = logoUri
    pruneLogos(context, logoUri)
    s.brandText = brandText; s.brandMode = brandMode
    s.logoScale = logoScale; s.extrasPosition = extrasPosition
    s.extrasScale = extrasScale; s.saveRaw = saveRaw
    // The list becomes a set, so the order in which fields were switched on is not kept.
    s.weatherFieldIds = fields.toSet()
    s.stampEdge = stampEdge; s.logoSide = logoSide
    s.homeAssistantEnabled = haEnabled
    s.haBaseUrl = haBaseUrl
    // A blank input leaves the stored token untouched, which is why the field is allowed to start
    // empty.
    if (haToken.isNotBlank()) s.haToken = haToken
    s.haEntity = haEntity
    s.haLabel = haLabel
    s.homeSsid = homeSsid
    // The callback runs last, after every value has been assigned.
    onSaved()
}

@Composable
private fun HaMappingContent(
    padding: PaddingValues,
    scope: CoroutineScope,
    settings: Settings,
    context: Context,
    loadingState: MutableState<Boolean>,
    entitiesState: MutableState<List<String>>,
    mapping: SnapshotStateMap<String, String>,
    colors: TextFieldColors,
    onClose: () -> Unit,
) {
    Column(
        Modifier.padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            "Je Wert eine HA-Entity wählen (oder ID tippen). " +
                "„Entities laden\" holt die Liste aus HA — dann je Feld aus dem Dropdown auswählen " +
                "oder zum Filtern tippen. Leere Felder werden ignoriert; der Taupunkt wird sonst aus Temperatur und Feuchte berechnet.",
            color = Ash.copy(alpha = 0.7f), fontFamily = FontFamily.Monospace,
        )
        OutlinedButton(
            {
                // The flag is set before the coroutine starts, so the button is disabled on the
                // next frame and a second tap cannot start a parallel fetch. The coroutine
                // receives both state holders and writes its results through them.
                loadingState.value = true
                scope.launch { loadHaEntities(settings, context, entitiesState, loadingState) }
            },
            modifier = Modifier.fillMaxWidth(), enabled = !loadingState.value,
            border = BorderStroke(1.dp, Lime),
        ) {
            // The label reflects three states: loading, nothing loaded yet, or the number of
            // entities loaded.
            Text(
                when {
                    loadingState.value -> "Lade …"
                    entitiesState.value.isEmpty() -> "Entities aus HA laden"
                    else -> "${entitiesState.value.size} Entities geladen — neu laden"
                },
                color = Lime, fontFamily = FontFamily.Monospace,
            )
        }

        // Each slot's field reads and writes its own key in the shared map. Every field receives
        // the full entity list and filters it itself.
        HaSensorSlot.entries.forEach { slot ->
            EntityField(
                slot.label, slot.hint, mapping[slot.id].orEmpty(),
                { mapping[slot.id] = it }, entitiesState.value, colors,
            )
        }

        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Clearing changes only the local map; nothing is written until "Speichern".
            OutlinedButton(
                { for (slot in HaSensorSlot.entries) mapping[slot.id] = "" },
                modifier = Modifier.weight(1f),
                border = BorderStroke(1.dp, Ash.copy(alpha = 0.4f)),
                content = { Text("Leeren", fontFamily = FontFamily.Monospace) },
            )
            Button(
                {
                    // Values are trimmed and blank slots dropped, so {temp: " sensor.t ", wind:
                    // ""} is saved as {temp: "sensor.t"}. This writes to `settings` right away,
                    // independent of the main save button.
                    settings.haMapping = HaSensorSlot.entries.associate { it.id to mapping[it.id].orEmpty().trim() }
                        .filterValues { it.isNotBlank() }
                    // Closing returns to the main settings screen, whose unsaved edits are still
                    // in their remembered holders.
                    onClose()
                },
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(containerColor = Lime, contentColor = Obsidian),
                content = { Text("Speichern", fontFamily = FontFamily.Monospace) },
            )
        }
        Spacer(Modifier.height(24.dp))
    }
}

/** Entity picker: type to filter the options, pick one from the list or type freely. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun EntityField(
    label: String,
    hint: String,
    value: String,
    onValue: (String) -> Unit,
    options: List<String>,
    colors: androidx.compose.material3.TextFieldColors,
) {
    // `expanded` is this field's own menu request. The menu is actually shown only when `show` is
    // true.
    var expanded by remember { mutableStateOf(false) }
    // A blank value lists all options. Otherwise matching is a case-insensitive substring test, so
    // "WIND" matches "sensor.wind_speed".
    val filtered = if (value.isBlank()) options
    else options.filter { it.contains(value, ignoreCase = true) }
    // The menu stays closed when nothing matches, even if `expanded` is true, so an unmatched
    // free-text id shows no empty popup.
    val show = expanded && filtered.isNotEmpty()

    // Open requests are ignored while no entities are loaded, so the field then works as a plain
    // text input.
    ExposedDropdownMenuBox(
        expanded = show,
        onExpandedChange = { if (options.isNotEmpty()) expanded = it },
    ) {
        // Each keystroke updates the mapping and asks to open the menu, so the filtered list
        // follows the typing.
        OutlinedTextField(
            value = value,
            onValueChange = { onValue(it); expanded = true },
            modifier = Modifier
                .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryEditable)
                .fillMaxWidth(),
            label = { Text(label) },
            placeholder = { Text(hint) },
            trailingIcon = {
                if (options.isNotEmpty()) ExposedDropdownMenuDefaults.TrailingIcon(expanded)
            },
            singleLine = true,
            colors = colors,
        )
        // Dismissing only closes the menu; the typed value stays.
        ExposedDropdownMenu(expanded = show, onDismissRequest = { expanded = false }) {
            // At most 40 matches are listed; typing more narrows the list to reach the rest.
            filtered.take(40).forEach { id ->
                DropdownMenuItem(
                    text = { Text(id, fontFamily = FontFamily.Monospace, fontSize = 13.sp) },
                    onClick = { onValue(id); expanded = false },
                )
            }
        }
    }
}
