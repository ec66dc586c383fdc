/*
 * Launches MainActivity under Robolectric and moves through the screens by clicking their visible
 * labels: camera, settings, back to camera, then the re-stamp screen and back. The rule chain
 * prepares the camera and the permissions before the activity exists.
 */
package eu.welbevan.wettercam

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.CameraStandIn

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * RuleChain runs the outer rule's before() first, so CameraStandIn is installed and the
     * permissions are granted before the compose rule starts the activity.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            CameraStandIn.install()
            shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            )
        }
    }).around(compose)

    @Test
    fun startsOnCameraAndOpensSettingsAndReStamp() {
        // The shutter is found by its content description, while ⚙ and ⟲ are the text glyphs on
        // the two camera buttons.
        compose.onNodeWithContentDescription("Auslöser").assertExists()
        compose.onNodeWithText("⚙").performClick()
        compose.onNodeWithText("Fertig").performClick()
        compose.onNodeWithText("⟲").performClick()
        compose.onNodeWithText("Foto auswählen").assertExists()
        compose.onNodeWithText("Zurück").performClick()
        compose.onNodeWithContentDescription("Auslöser").assertExists()
    }
}
