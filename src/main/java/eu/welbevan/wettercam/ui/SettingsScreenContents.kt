/*
 * Supplies the fixed texts of the settings and sensor-mapping screens as composable lambdas.
 * Values typed () -> Unit fit plain slots such as a text field's label or placeholder. Values with
 * a RowScope receiver match a Material3 Button content slot. Labels that set no color follow the
 * surrounding content color.
 */
package eu.welbevan.wettercam.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily

// Shared titles, field labels, placeholders and button contents used by the settings screens.
@Suppress("unused")
internal object SettingsScreenContents
{

	internal val settingsTitle: @Composable () -> Unit =
		{
			val label = "Einstellungen"
			Text(
				text = label,
				color = Ash,
				fontFamily = FontFamily.Monospace,
			)
		}

	// Same text and Lime color as mappingBackLabel and the re-stamp backLabel; a change here does
	// not carry over to them.
	internal val settingsBackLabel: @Composable RowScope.() -> Unit =
		{
			val label = "\u2039 Zur\u00fcck"
			Text(
				text = label,
				color = Lime,
			)
		}

	// Ash at 0.7 alpha, so this label draws dimmer than the other Ash texts.
	internal val removeLogoLabel: @Composable RowScope.() -> Unit =
		{
			val label = "Entfernen"
			Text(
				text = label,
				color = Ash.copy(alpha = 0.7f,),
			)
		}

	internal val brandTextLabel: @Composable () -> Unit =
		{
			val label = "Schriftzug"
			Text(
				text = label,
			)
		}

	internal val brandTextPlaceholder: @Composable () -> Unit =
		{
			val label = "muster|WERK"
			Text(
				text = label,
			)
		}

	internal val haUrlLabel: @Composable () -> Unit =
		{
			val label = "Basis-URL"
			Text(
				text = label,
			)
		}

	// Sample URL only; nothing in this object reads or checks the entered value.
	internal val haUrlPlaceholder: @Composable () -> Unit =
		{
			val label = "https://ha.example"
			Text(
				text = label,
			)
		}

	// Label only; this object supplies no placeholder for the token field.
	internal val haTokenLabel: @Composable () -> Unit =
		{
			val label = "Long-Lived Access Token"
			Text(
				text = label,
			)
		}

	internal val haEntityLabel: @Composable () -> Unit =
		{
			val label = "Sensor-Entity"
			Text(
				text = label,
			)
		}

	internal val haEntityPlaceholder: @Composable () -> Unit =
		{
			val label = "sensor.wohnzimmer_temperatur"
			Text(
				text = label,
			)
		}

	// The "(optional)" mark is only text; nothing here enforces it.
	internal val displayNameLabel: @Composable () -> Unit =
		{
			val label = "Anzeigename (optional)"
			Text(
				text = label,
			)
		}

	internal val displayNamePlaceholder: @Composable () -> Unit =
		{
			val label = "Wohnzimmer"
			Text(
				text = label,
			)
		}

	internal val homeSsidLabel: @Composable () -> Unit =
		{
			val label = "Heim-WLAN SSID (f\u00fcr Auto-Modus)"
			Text(
				text = label,
			)
		}

	internal val homeSsidPlaceholder: @Composable () -> Unit =
		{
			val label = "FRITZ!Box ..."
			Text(
				text = label,
			)
		}

	internal val openMappingLabel: @Composable RowScope.() -> Unit =
		{
			val label = "Sensoren einzeln zuordnen \u2026"
			Text(
				text = label,
				color = Lime,
				fontFamily = FontFamily.Monospace,
			)
		}

	// Identical to mappingSaveLabel; a change to one does not reach the other.
	internal val saveLabel: @Composable RowScope.() -> Unit =
		{
			val label = "Speichern"
			Text(
				text = label,
				fontFamily = FontFamily.Monospace,
			)
		}

	// Same style as settingsTitle: Ash with Monospace.
	internal val mappingTitle: @Composable () -> Unit =
		{
			val label = "HA-Sensoren zuordnen"
			Text(
				text = label,
				color = Ash,
				fontFamily = FontFamily.Monospace,
			)
		}

	internal val mappingBackLabel: @Composable RowScope.() -> Unit =
		{
			val label = "\u2039 Zur\u00fcck"
			Text(
				text = label,
				color = Lime,
			)
		}

	internal val clearMappingLabel: @Composable RowScope.() -> Unit =
		{
			val label = "Alle leeren"
			Text(
				text = label,
				color = Ash,
			)
		}

	internal val mappingSaveLabel: @Composable RowScope.() -> Unit =
		{
			val label = "Speichern"
			Text(
				text = label,
				fontFamily = FontFamily.Monospace,
			)
		}
}
