/*
 * Supplies the re-stamp screen's fixed texts as composable lambdas. The title has no receiver and
 * fits a plain slot, while the rest take a RowScope receiver to match a Material3 Button content
 * slot. Because each is a val of an object, the same lambda instance is reused on every
 * composition.
 */
package eu.welbevan.wettercam.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

// Shared title and button contents used by the re-stamp screen.
@Suppress("unused")
internal object ReStampScreenContents
{

	internal val title: @Composable () -> Unit =
		{
			val label = "Neu stempeln"
			Text(
				text = label,
				color = Ash,
				fontFamily = FontFamily.Monospace,
			)
		}

	// Same text and Lime color as the back labels in SettingsScreenContents; a change here does
	// not carry over to them.
	internal val backLabel: @Composable RowScope.() -> Unit =
		{
			val label = "\u2039 Zur\u00fcck"
			Text(
				text = label,
				color = Lime,
			)
		}

	internal val otherPhotoLabel: @Composable RowScope.() -> Unit =
		{
			val label = "Anderes Foto"
			Text(
				text = label,
				color = Ash,
			)
		}

	// No color is set, so the text takes the surrounding content color.
	internal val stampLabel: @Composable RowScope.() -> Unit =
		{
			val label = "Stempeln"
			Text(
				text = label,
				fontFamily = FontFamily.Monospace,
			)
		}

	// The only label in this object with bold weight; like stampLabel, it sets no color and
	// follows the surrounding content color.
	internal val pickPhotoLabel: @Composable RowScope.() -> Unit =
		{
			val label = "Foto ausw\u00e4hlen"
			Text(
				text = label,
				fontWeight = FontWeight.Bold,
				fontFamily = FontFamily.Monospace,
			)
		}
}
