package eu.welbevan.wettercam.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val Lime = Color(0xFF98C218)
private val Ash = Color(0xFFE7E1D6)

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
    var expanded by remember { mutableStateOf(false) }
    // A blank value lists everything; otherwise this is a case-insensitive substring match, e.g.
    // "temp" matches "sensor.Temp_out".
    val filtered = if (value.isBlank()) options
    else options.filter { it.contains(value, ignoreCase = true) }
    // The menu opens only when it is expanded and at least one option matches. A filter with no
    // matches hides it without clearing expanded, so it reappears once the typed text matches
    // again.
    val show = expanded && filtered.isNotEmpty()

    // With no options, open requests are ignored, so the field acts as plain text input with no
    // arrow.
    ExposedDropdownMenuBox(
        expanded = show,
        onExpandedChange = { if (options.isNotEmpty()) expanded = it },
    ) {
        // Any typed text is passed on as the value, and typing reopens the menu.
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
        ExposedDropdownMenu(expanded = show, onDismissRequest = { expanded = false }) {
            // At most 40 entries are rendered.
            filtered.take(40).forEach { id ->
                DropdownMenuItem(
                    text = { Text(id, fontFamily = FontFamily.Monospace, fontSize = 13.sp) },
                    onClick = { onValue(id); expanded = false },
                )
            }
        }
    }
}

@Composable
private fun ChoiceChip(label: String, selected: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(8.dp)
    // A selected chip is filled lime with black text; an unselected one is transparent with a
    // 40%-alpha border.
    Surface(
        onClick = onClick,
        shape = shape,
        color = if (selected) Lime else Color.Transparent,
        border = if (selected) null else androidx.compose.foundation.BorderStroke(1.dp, Ash.copy(alpha = 0.4f)),
    ) {
        Text(label, color = if (selected) Color.Black else Ash)
    }
}
