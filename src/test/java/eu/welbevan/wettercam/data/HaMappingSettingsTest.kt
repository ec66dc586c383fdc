/*
 * Checks that Settings.haMapping trims entity ids and drops blank slots, both when the map is set
 * and when it is read back from the raw ha_mapping JSON in the wettercam preferences.
 */
package eu.welbevan.wettercam.data

import android.app.Application
import android.content.Context
import androidx.core.content.edit
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class HaMappingSettingsTest {
    @Test
    fun mappingIsTrimmedAndDropsBlankSlots() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val settings = Settings(app)
        settings.haMapping = mapOf("temp" to " sensor.t ", "hum" to "  ", "wind" to "")
        assertEquals(mapOf("temp" to "sensor.t"), settings.haMapping)
        val prefs = app.getSharedPreferences("wettercam", Context.MODE_PRIVATE)
        // Writing the preference directly shows that the getter filters stored data too: "hum"
        // with a single space is dropped.
        prefs.edit { putString("ha_mapping", """{"temp":"sensor.t","hum":" "}""") }
        assertEquals(mapOf("temp" to "sensor.t"), settings.haMapping)
        // A stored value that is not a JSON object reads as an empty map.
        prefs.edit { putString("ha_mapping", "sensor.t") }
        assertEquals(emptyMap<String, String>(), settings.haMapping)
    }
}
