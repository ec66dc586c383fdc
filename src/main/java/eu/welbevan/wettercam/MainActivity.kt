/*
 * Hosts the app's single activity: it applies a dark Material theme and switches among the camera,
 * settings and re-stamp screens through one remembered enum value instead of a navigation library.
 * One CameraViewModel is shared by the camera and re-stamp screens and outlives configuration
 * changes. Leaving settings and resuming the activity both refresh the active source and then
 * preload a reading.
 */
package eu.welbevan.wettercam

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import eu.welbevan.wettercam.data.Settings
import eu.welbevan.wettercam.ui.CameraScreen
import eu.welbevan.wettercam.ui.CameraViewModel
import eu.welbevan.wettercam.ui.Lime
import eu.welbevan.wettercam.ui.Obsidian
import eu.welbevan.wettercam.ui.ReStampScreen
import eu.welbevan.wettercam.ui.SettingsScreen

private enum class Screen { CAMERA, SETTINGS, RESTAMP }

class MainActivity : ComponentActivity() {

    private val vm: CameraViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Built once per onCreate with the activity as context and handed only to the settings
        // screen.
        val settings = Settings(this)
        setContent {
            MaterialTheme(colorScheme = darkColorScheme(
                primary = Lime, background = Obsidian, surface = Obsidian
            )) {
                // Plain remember is not kept across activity recreation, so a rotation returns to
                // the camera screen.
                var screen by remember { mutableStateOf(Screen.CAMERA) }
                when (screen) {
                    Screen.SETTINGS -> SettingsScreen(settings) {
                        screen = Screen.CAMERA
                        // Repeats the onResume calls, since switching composables back from
                        // settings does not resume the activity.
                        vm.refreshActiveSource()
                        vm.preloadReading()
                    }
                    Screen.RESTAMP -> ReStampScreen(vm) { screen = Screen.CAMERA }
                    Screen.CAMERA -> CameraScreen(
                        vm = vm,
                        onOpenSettings = { screen = Screen.SETTINGS },
                        onOpenReStamp = { screen = Screen.RESTAMP },
                    )
                }
            }
        }
    }

    // Pick up a changed source and preload the reading.
    override fun onResume() {
        super.onResume()
        vm.refreshActiveSource()
        vm.preloadReading()
    }
}
