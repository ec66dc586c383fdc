package eu.welbevan.wettercam.ui

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import eu.welbevan.wettercam.data.HaSensorSlot
import eu.welbevan.wettercam.data.Settings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private val Obsidian = Color(0xFF050505)
internal val Lime = Color(0xFF98C218)
internal val Ash = Color(0xFFE7E1D6)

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
                // The flag is set before launching so the button turns disabled at once and a
                // second tap cannot start a parallel load.
                loadingState.value = true
                scope.launch { loadHaMappingEntities(settings, context, entitiesState, loadingState) }
            },
            modifier = Modifier.fillMaxWidth(), enabled = !loadingState.value,
            border = BorderStroke(1.dp, Lime),
        ) {
            Text(
                when {
                    // The loading label wins over the count, so a reload never shows the stale
                    // number.
                    loadingState.value -> "Lade …"
                    entitiesState.value.isEmpty() -> "Entities aus HA laden"
                    else -> "${entitiesState.value.size} Entities geladen — neu laden"
                },
                color = Lime, fontFamily = FontFamily.Monospace,
            )
        }

        // A slot with no entry shows as an empty field. Edits write straight into the shared
        // snapshot map, which also recomposes the field.
        HaSensorSlot.entries.forEach { slot ->
            EntityField(
                slot.label, slot.hint, mapping[slot.id].orEmpty(),
                { mapping[slot.id] = it }, entitiesState.value, colors,
            )
        }

        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // This only blanks the fields in the edit map. Nothing is persisted until Save, which
            // then drops all the blanks.
            OutlinedButton(
                { for (slot in HaSensorSlot.entries) mapping[slot.id] = "" },
                modifier = Modifier.weight(1f),
                border = BorderStroke(1.dp, Ash.copy(alpha = 0.4f)),
                content = { Text("Leeren", fontFamily = FontFamily.Monospace) },
            )
            Button(
                {
                    // Values are trimmed and blank ones dropped, so a cleared field removes that
                    // slot from the saved mapping instead of storing "". Only ids from
                    // HaSensorSlot are written; any other key in the map is not saved. For
                    // example, " sensor.temp " is saved as "sensor.temp".
                    settings.haMapping = HaSensorSlot.entries.associate { it.id to mapping[it.id].orEmpty().trim() }
                        .filterValues { it.isNotBlank() }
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
