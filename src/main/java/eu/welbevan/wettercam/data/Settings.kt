/*
 * Holds the app's settings in a private SharedPreferences file named "wettercam", and every getter
 * reads the stored value or its default again on each access. The Home Assistant token is kept
 * apart in a TokenStore, filed under the Ursprung of haBaseUrl, so haBaseUrl has to be set before
 * haToken. Enums are saved by their constant name and read back with valueOf, and the entity
 * mapping is saved as a JSON object string. hasHomeAssistantConfig combines the enable flag, URL,
 * token, entity and mapping into one readiness check.
 */
package eu.welbevan.wettercam.data

import android.content.Context
import androidx.core.content.edit

import org.json.JSONObject

/** Persistente Einstellungen. */
class Settings(context: Context) {

    /**
     * Every key used with this file is declared in the companion object, so adding a setting means
     * adding a key there.
     */
    private val prefs = context.getSharedPreferences("wettercam", Context.MODE_PRIVATE)
    private val tokenStore = TokenStore(context)

    /**
     * A missing key gives AUTO, but a stored name that matches no SourceMode constant makes
     * valueOf throw; the other enum properties below behave the same way.
     */
    var mode: SourceMode
        get() = SourceMode.valueOf(prefs.getString(KEY_MODE, SourceMode.AUTO.name)!!)
        set(value) = prefs.edit { putString(KEY_MODE, value.name) }

    // ---- Home Assistant ----

    var haBaseUrl: String
        get() = prefs.getString(KEY_HA_URL, "").orEmpty()
        set(value) {
            // The getter still returns the old URL here, so the compare has to run before the
            // write. When the Ursprung changes, all stored tokens are cleared. The new value is
            // compared untrimmed, while the stored one is trimmed.
            if (Ursprung.von(value) != Ursprung.von(haBaseUrl)) tokenStore.clear()
            // Because of the trim, a URL typed with surrounding spaces is stored without them.
            prefs.edit { putString(KEY_HA_URL, value.trim()) }
        }

    /** Token, im TokenStore je Ursprung der HA-URL abgelegt. */
    var haToken: String
        get() = tokenStore.getToken(Ursprung.von(haBaseUrl))
        set(value) = tokenStore.setToken(value.trim(), Ursprung.von(haBaseUrl))

    /**
     * A blank entity is still accepted by hasHomeAssistantConfig as long as haMapping is not
     * empty.
     */
    var haEntity: String
        get() = prefs.getString(KEY_HA_ENTITY, "").orEmpty()
        set(value) = prefs.edit { putString(KEY_HA_ENTITY, value.trim()) }

    var haLabel: String
        get() = prefs.getString(KEY_HA_LABEL, "").orEmpty()
        set(value) = prefs.edit { putString(KEY_HA_LABEL, value.trim()) }

    /**
     * Optionales Entitäten-Mapping.
     * Liegt als JSON-Objekt in den Prefs; leere Werte werden ausgelassen.
     */
    var haMapping: Map<String, String>
        get() {
            // When nothing has ever been saved, the result is an empty map and no JSON is parsed.
            val raw = prefs.getString(KEY_HA_MAPPING, null) ?: return emptyMap()
            // If the stored text is malformed JSON, the exception is swallowed and an empty map is
            // returned.
            return runCatching {
                val obj = JSONObject(raw)
                // optString turns non-string values into text, and the filter then drops blank
                // ones; for example {"temp":"sensor.t","wind":""} gives {temp=sensor.t}.
                obj.keys().asSequence().associateWith { obj.optString(it) }
                    .filterValues { it.isNotBlank() }
            }.getOrDefault(emptyMap())
        }
        set(value) {
            // A fresh object replaces the whole stored mapping, and an empty map is saved as "{}".
            val obj = JSONObject()
            // Values are trimmed and blank ones are skipped, but keys are stored exactly as given.
            value.forEach { (k, v) -> if (v.isNotBlank()) obj.put(k, v.trim()) }
            prefs.edit { putString(KEY_HA_MAPPING, obj.toString()) }
        }

    /**
     * This is true only when the feature is enabled, the URL and token are non-blank, and there is
     * either an entity or a mapping. The token is looked up under the Ursprung of the current URL.
     */
    val hasHomeAssistantConfig: Boolean
        get() = homeAssistantEnabled && haBaseUrl.isNotBlank() && haToken.isNotBlank() &&
            (haEntity.isNotBlank() || haMapping.isNotEmpty())

    var saveRaw: Boolean
        get() = prefs.getBoolean(KEY_SAVE_RAW, false)
        set(value) = prefs.edit { putBoolean(KEY_SAVE_RAW, value) }

    // ---- Aufnahme ----

    var flashMode: FlashMode
        get() = FlashMode.valueOf(prefs.getString(KEY_FLASH, FlashMode.OFF.name)!!)
        set(value) = prefs.edit { putString(KEY_FLASH, value.name) }

    var focusMode: FocusMode
        get() = FocusMode.valueOf(prefs.getString(KEY_FOCUS, FocusMode.AUTO.name)!!)
        set(value) = prefs.edit { putString(KEY_FOCUS, value.name) }

    /** Manueller Fokus, auf 0–1 begrenzt. */
    var manualFocus: Float
        get() = prefs.getFloat(KEY_MANUAL_FOCUS, 1f)
        set(value) = prefs.edit { putFloat(KEY_MANUAL_FOCUS, value.coerceIn(0f, 1f)) }

    /**
     * Unlike manualFocus, the zoom value is saved without any clamping.
     */
    var zoomRatio: Float
        get() = prefs.getFloat(KEY_ZOOM, 1f)
        set(value) = prefs.edit { putFloat(KEY_ZOOM, value) }

    /** Ob Home Assistant genutzt werden soll. */
    var homeAssistantEnabled: Boolean
        get() = prefs.getBoolean(KEY_HA_ENABLED, false)
        set(value) = prefs.edit { putBoolean(KEY_HA_ENABLED, value) }

    // ---- Marke / Logo / Layout ----

    /** URI des eigenen Logos. */
    var logoUri: String
        get() = prefs.getString(KEY_LOGO_URI, "").orEmpty()
        set(value) = prefs.edit { putString(KEY_LOGO_URI, value.trim()) }

    /**
     * Falls back to DEFAULT_BRAND_TEXT when the key is missing; unlike the other text settings,
     * the value is saved untrimmed.
     */
    var brandText: String
        get() = prefs.getString(KEY_BRAND_TEXT, DEFAULT_BRAND_TEXT) ?: DEFAULT_BRAND_TEXT
        set(value) = prefs.edit { putString(KEY_BRAND_TEXT, value) }

    var brandMode: BrandMode
        get() = BrandMode.valueOf(prefs.getString(KEY_BRAND_MODE, BrandMode.LOGO.name)!!)
        set(value) = prefs.edit { putString(KEY_BRAND_MODE, value.name) }

    /** Skalierung des Logos. */
    var logoScale: Float
        get() = prefs.getFloat(KEY_LOGO_SCALE, 1f)
        set(value) = prefs.edit { putFloat(KEY_LOGO_SCALE, value) }

    /** Gewählte Wetterfelder. */
    var weatherFieldIds: Set<String>
        get() = prefs.getStringSet(KEY_WEATHER_FIELDS, WeatherField.defaultIds) ?: WeatherField.defaultIds
        set(value) = prefs.edit { putStringSet(KEY_WEATHER_FIELDS, value) }

    var extrasPosition: ExtrasPosition
        get() = ExtrasPosition.valueOf(prefs.getString(KEY_EXTRAS_POS, ExtrasPosition.RIGHT.name)!!)
        set(value) = prefs.edit { putString(KEY_EXTRAS_POS, value.name) }

    var extrasScale: Float
        get() = prefs.getFloat(KEY_EXTRAS_SCALE, 1f)
        set(value) = prefs.edit { putFloat(KEY_EXTRAS_SCALE, value) }

    var stampEdge: StampEdge
        get() = StampEdge.valueOf(prefs.getString(KEY_STAMP_EDGE, StampEdge.BOTTOM.name)!!)
        set(value) = prefs.edit { putString(KEY_STAMP_EDGE, value.name) }

    var logoSide: LogoSide
        get() = LogoSide.valueOf(prefs.getString(KEY_LOGO_SIDE, LogoSide.LEFT.name)!!)
        set(value) = prefs.edit { putString(KEY_LOGO_SIDE, value.name) }

    var aspectRatio: AspectRatioOption
        get() = AspectRatioOption.valueOf(
            prefs.getString(KEY_ASPECT, AspectRatioOption.RATIO_4_3.name)!!,
        )
        set(value) = prefs.edit { putString(KEY_ASPECT, value.name) }

    /** Heimnetz-SSID. */
    var homeSsid: String
        get() = prefs.getString(KEY_HOME_SSID, "").orEmpty()
        set(value) = prefs.edit { putString(KEY_HOME_SSID, value.trim()) }

    companion object {
        /**
         * Used both as the getString default and as the null fallback in brandText.
         */
        const val DEFAULT_BRAND_TEXT = "Beispiel|MARKE"

        /**
         * These strings are the names stored on the device, so renaming one loses the value
         * already saved under it.
         */
        private const val KEY_MODE = "mode"
        private const val KEY_SAVE_RAW = "save_raw"
        private const val KEY_FLASH = "flash_mode"
        private const val KEY_FOCUS = "focus_mode"
        private const val KEY_MANUAL_FOCUS = "manual_focus"
        private const val KEY_ZOOM = "zoom_ratio"
        private const val KEY_HA_ENABLED = "ha_enabled"
        private const val KEY_LOGO_URI = "logo_uri"
        private const val KEY_BRAND_TEXT = "brand_text"
        private const val KEY_BRAND_MODE = "brand_mode"
        private const val KEY_LOGO_SCALE = "logo_scale"
        private const val KEY_WEATHER_FIELDS = "weather_fields"
        private const val KEY_EXTRAS_POS = "extras_position"
        private const val KEY_EXTRAS_SCALE = "extras_scale"
        private const val KEY_STAMP_EDGE = "stamp_edge"
        private const val KEY_LOGO_SIDE = "logo_side"
        private const val KEY_ASPECT = "aspect_ratio"
        private const val KEY_HOME_SSID = "home_ssid"
        private const val KEY_HA_URL = "ha_url"
        private const val KEY_HA_ENTITY = "ha_entity"
        private const val KEY_HA_LABEL = "ha_label"
        private const val KEY_HA_MAPPING = "ha_mapping"
    }
}
