package eu.welbevan.wettercam.ui

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import eu.welbevan.wettercam.data.HaSensorSlot
import eu.welbevan.wettercam.data.Settings
import eu.welbevan.wettercam.data.WeatherField
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.launch

private val Lime = Color(0xFF98C218)
private val Obsidian = Color(0xFF050505)
private val Ash = Color(0xFFE7E1D6)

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
    // Each pick gets a new timestamped name, so the file of the previous logo is never overwritten
    // while settings still point at it.
    val dir = File(context.filesDir, "branding").apply { mkdirs() }
    val file = File(dir, "logo_${System.currentTimeMillis()}.png")
    // A null stream returns null from persistLogo itself. The output file is only created once a
    // stream exists, so nothing is written in that case.
    context.contentResolver.openInputStream(source)?.use { input ->
        FileOutputStream(file).use { output -> input.copyTo(output) }
    } ?: return null
    Uri.fromFile(file).toString()
}.getOrNull()

/** Removes stored logo files other than the one referenced by [keepUri]. */
private fun pruneLogos(context: Context, keepUri: String) {
    runCatching {
        val keep = keepUri.takeIf { it.startsWith("file://") }?.let { Uri.parse(it).lastPathSegment }
        // listFiles() is null when the branding directory does not exist yet, so there is nothing
        // to prune.
        File(context.filesDir, "branding").listFiles()?.forEach { f ->
            if (f.name != keep) f.delete()
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
private fun HaMappingScreen(settings: Settings, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // This is seeded once from settings with no key, so later changes to settings.haMapping are
    // not picked up while the screen stays composed.
    val mapping = remember {
        mutableStateMapOf<String, String>().apply {
            val current = settings.haMapping
            // Every slot gets an entry, with "" for an unmapped slot, so mapping[slot.id] is never
            // null for a known slot.
            HaSensorSlot.entries.forEach { put(it.id, current[it.id] ?: "") }
        }
    }
    // This stays empty until a fetch completes, so no chips are shown before then.
    var sensors by remember { mutableStateOf<List<String>>(emptyList()) }
    var loading by remember { mutableStateOf(false) }

    val fc = OutlinedTextFieldDefaults.colors(
        focusedTextColor = Ash, unfocusedTextColor = Ash, cursorColor = Lime,
        focusedBorderColor = Lime, unfocusedBorderColor = Ash.copy(alpha = 0.4f),
        focusedLabelColor = Lime, unfocusedLabelColor = Ash.copy(alpha = 0.6f),
    )

    Scaffold(
        containerColor = Obsidian,
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = { TextButton(onClick = onBack) { Text("tassen", color = Ash, fontFamily = FontFamily.Monospace) } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Obsidian),
            )
        },
    ) { pad ->
        Column(
            Modifier.padding(pad).fillMaxSize().padding(horizontal = 16.dp, vertical = 12.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("home assistant", fontFamily = FontFamily.Monospace, color = Lime, style = MaterialTheme.typography.titleMedium)
            Text(
                "Connect trip sensors to your HA sensor entities. The phone reads their labels and values and burns them into each photo's passport. Select sensors below; only mapped ones upload (none arrives unless you opt in).",
                fontFamily = FontFamily.Monospace, color = Ash,
                style = MaterialTheme.typography.bodySmall,
            )
            if (!settings.isHaConfigured) {
                Text("Enter your HA URL and a long-lived token on the previous screen, then tap [fetch sensors].", fontFamily = FontFamily.Monospace, color = Color.Red)
            }
            Button(
                enabled = settings.isHaConfigured && !loading,
                onClick = {
                    loading = true
                    scope.launch { sensors = HaClient(context, settings).listSensors(); loading = false }
                },
            ) { Text(if (loading) "fetching…" else "fetch sensors", fontFamily = FontFamily.Monospace) }

            HaSensorSlot.entries.forEach { slot ->
                val tx = mapping[slot.id].orEmpty()
                Text(slot.label, fontFamily = FontFamily.Monospace, color = Ash)
                OutlinedTextField(
                    value = tx, enabled = false,
                    onValueChange = {},
                    label = { Text("${slot.unit} → entity (tap a chip)") },
                    modifier = Modifier.fillMaxWidth(), textStyle = mono(), colors = fc, singleLine = true,
                )
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    sensors.forEach { entity ->
                        val selected = entity == tx
                        Text(
                            entity,
                            fontFamily = FontFamily.Monospace,
                            color = if (selected) Obsidian else Ash,
                            modifier = Modifier
                                .clip(androidx.compose.foundation.shape.RoundedCornerShape(50))
                                .background(if (selected) Lime else Color.Transparent)
                                .border(1.dp, if (selected) Lime else Ash.copy(alpha = 0.5f), androidx.compose.foundation.shape.RoundedCornerShape(50))
                                .clickable { mapping[slot.id] = if (selected) "" else entity }
                                .padding(horizontal = 10.dp, vertical = 6.dp),
                        )
                    }
                }
            }

            Button(
                modifier = Modifier.fillMaxWidth(),
                onClick = { settings.haMapping = mapping.filterValues { it.isNotBlank() }; onBack() },
            ) { Text("save mapping", fontFamily = FontFamily.Monospace) }
        }
    }
}

// ---- helpers ----

/** Adds or removes the field's id in the selected weather fields. */
private fun toggleField(fields: SnapshotStateList<String>, field: WeatherField, checked: Boolean) {
    if (checked) {
        // The contains check keeps ids unique. Removing an absent id does nothing.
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
    s.logoUri = logoUri
    // This runs with the URI being saved, so older logos picked during the session are removed and
    // only the saved one stays.
    pruneLogos(context, logoUri)
    s.brandText = brandText; s.brandMode = brandMode
    s.logoScale = logoScale; s.extrasPosition = extrasPosition
    s.extrasScale = extrasScale; s.saveRaw = saveRaw
    // Stored as a set, so any duplicates in the list collapse.
    s.weatherFieldIds = fields.toSet()
    s.stampEdge = stampEdge; s.logoSide = logoSide
    s.homeAssistantEnabled = haEnabled
    s.haBaseUrl = haBaseUrl
    // A blank token field leaves the stored token unchanged, so saving without re-entering it
    // never clears it.
    if (haToken.isNotBlank()) s.haToken = haToken
    s.haEntity = haEntity
    s.haLabel = haLabel
    s.homeSsid = homeSsid
    onSaved()
}
