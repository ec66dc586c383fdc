/*
 * Supplies two fixed Text contents for camera buttons, each one glyph at 18 sp in Ash, typed as
 * RowScope composables to match a Material3 Button content slot.
 */
package eu.welbevan.wettercam.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

// Shared button contents used by the camera screen.
@Suppress("unused")
internal object CameraScreenContents
{

	internal val reStampLabel: @Composable RowScope.() -> Unit =
		{
			val label = "\u27f2"
			Text(
				text = label,
				color = Ash,
				fontSize = 18.sp,
			)
		}

	// Same style as reStampLabel; only the glyph differs.
	internal val settingsLabel: @Composable RowScope.() -> Unit =
		{
			val label = "\u2699"
			Text(
				text = label,
				color = Ash,
				fontSize = 18.sp,
			)
		}
}
