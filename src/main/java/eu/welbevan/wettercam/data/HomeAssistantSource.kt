/*
 * Reads current weather values from a Home Assistant instance over its REST API and turns them
 * into a WeatherResult. fetch checks the configuration and then picks a mode. Without a slot
 * mapping it requests one entity: a numeric state, or the attributes of a weather.* entity via
 * parseWeatherEntity. With a mapping it loads all states in one request, indexes them by entity_id
 * and lets buildFromMapping fill each slot. Every request goes through haGet on one shared client
 * with a bearer token, and thrown exceptions become Error results. fetchHaEntityIds uses the same
 * states endpoint to list selectable entities.
 */
package eu.welbevan.wettercam.data

import android.util.Log
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * Liest den Live-Wert / Sensor-Eigenschaften einer Home-Assistant-Entity als zusätzlichen
 * Wetter-Badge. Unterstützt zwei Modi:
 *
 *  1. Einzelner Entity-Wert (ohne Mapping): GET /api/states/<entity_id> → state numerisch,
 *     bzw. Attribute bei `weather.*`-Entities; Label optional über `friendlyOverride`.
 *  2. Mehrere Sensoren via [HaSensorSlot]-Mapping: GET /api/states (alle Entities) und daraus
 *     die zugeordneten Werte extrahieren.
 */
class HomeAssistantSource(
    private val baseUrl: String,
    private val token: String,
    private val entityId: String,
    private val friendlyOverride: String? = null,
    private val mapping: Map<String, String> = emptyMap()
) : WeatherSource {

    override val type = WeatherSourceType.HOME_ASSISTANT

    /**
     * Snapshot of one entity, built in fetchMapped: unit is an empty string when
     * unit_of_measurement is missing, and friendlyName is null when blank.
     */
    private data class EntityState(
        val state: String,
        val unit: String,
        val friendlyName: String?
    )

    /**
     * Blank baseUrl or token fails before any request. A non-empty mapping takes precedence, so
     * entityId is required only in single mode; in mapped mode it serves only as the temperature
     * fallback.
     */
    override suspend fun fetch(): WeatherResult = withContext(Dispatchers.IO) {
        if (baseUrl.isBlank() || token.isBlank()) {
            return@withContext WeatherResult.Error("Home Assistant nicht konfiguriert")
        }
        // Multi-Sensor-Modus
        if (mapping.isNotEmpty()) return@withContext fetchMapped()

        // Single-Entity-Modus
        if (entityId.isBlank()) {
            return@withContext WeatherResult.Error("Home Assistant nicht konfiguriert")
        }

        /**
         * trimEnd prevents a double slash, so both "base" and "base/" become
         * "base/api/states/<entityId>".
         */
        val url = baseUrl.trimEnd('/') + "/api/states/" + entityId
        runCatching {
            haGet(url, token).use { resp ->
                when (resp.code) {
                    200 -> {
                        // A missing body becomes "", which JSONObject rejects by throwing;
                        // runCatching turns that into the "nicht erreichbar" error.
                        val body = resp.body?.string().orEmpty()
                        val json = JSONObject(body)
                        val attrs = json.optJSONObject("attributes")
                        // optString yields "" for a missing key; ifBlank maps that to null so the
                        // label chain falls through to the next candidate.
                        val friendlyFromAttr = attrs?.optString("friendly_name")?.ifBlank { null }
                        val label = friendlyOverride
                            ?: friendlyFromAttr
                            ?: "Zuhause"
                        // `weather.*` Entity hat strukturierte Attribute (temperature, humidity, ...).
                        if (entityId.startsWith("weather.")) {
                            // return@use makes the weather result the value of the use block and
                            // skips the numeric-state parsing below.
                            return@use parseWeatherEntity(json, attrs, label)
                        }
                        // getString throws when "state" is absent, which also ends in the
                        // caught-exception error.
                        val stateStr = json.getString("state")
                        // A state such as "unavailable" parses to null and yields a descriptive
                        // error instead of a reading.
                        val value = stateStr.toDoubleOrNull()
                            ?: return@use WeatherResult.Error(
                                "Sensor liefert keinen Zahlenwert: \"$stateStr\""
                            )
                        WeatherResult.Success(
                            WeatherReading(value, label, type)
                        )
                    }
                    401 -> WeatherResult.Error("HA: Token ungültig (401)")
                    // Only single mode maps 404 to an entity message; fetchMapped reports it as a
                    // generic HTTP code.
                    404 -> WeatherResult.Error("HA: Entity \"$entityId\" nicht gefunden (404)")
                    else -> WeatherResult.Error("HA HTTP ${resp.code}")
                }
            }
        }.getOrElse { e ->
            WeatherResult.Error("Home Assistant nicht erreichbar: ${e.message}")
        }
    }

    /**
     * Extended Parser für `weather.*` Entities. HA liefert strukturierte Attribute in der
     * Einheit der HA-Konfiguration — wir konvertieren nur °F → °C (wenn `temperature_unit` ein "F" enthält).
     */
    private fun parseWeatherEntity(json: JSONObject, attrs: JSONObject?, label: String): WeatherResult {
        // Without attributes no temperature can be read, so this is an error rather than a partial
        // reading.
        if (attrs == null) return WeatherResult.Error("HA weather: keine Attribute")
        val rawTemp = attrs.optDouble("temperature", Double.NaN)
        if (rawTemp.isNaN()) return WeatherResult.Error("HA weather: keine Temperatur")
        // Einheitenkonvertierung: HA nutzt typ. `temperature_unit` (°F bei imperial-System).
        val unit = attrs.optString("temperature_unit")
        // Any unit text containing "F" is converted. Example: 68 °F gives (68 − 32) × 5 / 9 = 20
        // °C; "°C" stays unchanged.
        val tempC = if (unit.contains("F")) (rawTemp - 32.0) * 5.0 / 9.0 else rawTemp

        // The has/isNull check keeps a missing or JSON null humidity as null instead of letting
        // optInt return 0.
        val humidity = if (attrs.has("humidity") && !attrs.isNull("humidity"))
            attrs.optInt("humidity") else null
        // NaN is the sentinel for missing or non-numeric values and is turned into null.
        val pressure = attrs.optDouble("pressure", Double.NaN).takeIf { !it.isNaN() }
        // Attribut `wind_speed_unit` bestimmt die Umrechnung in km/h.
        val windSpeed = attrs.optDouble("wind_speed", Double.NaN).takeIf { !it.isNaN() }
        // Wind is converted only when a speed exists; a blank wind_speed_unit is passed to toKmh
        // as null.
        val windKmh = windSpeed?.let { speed ->
            val u = attrs.optString("wind_speed_unit").ifBlank { null }
            toKmh(speed, u)
        }
        // Same null handling as humidity, so a missing bearing stays null rather than 0°.
        val windBearing = if (attrs.has("wind_bearing") && !attrs.isNull("wind_bearing"))
            attrs.optInt("wind_bearing") else null
        // HA-condition-String → Emoji, falls `state` ein Condition-String ist.
        val conditionState = json.optString("state").ifBlank { null }

        // The dew point is computed from the converted temperature and humidity, and only when
        // humidity is present.
        val reading = WeatherReading(
            temperatureC = tempC,
            locationLabel = label,
            source = WeatherSourceType.HOME_ASSISTANT,
            dewPointC = humidity?.let { computeDewPoint(tempC, it.toDouble()) },
            humidityPct = humidity,
            pressureHpa = pressure,
            windSpeedKmh = windKmh,
            windDirDeg = windBearing,
            conditionEmoji = conditionState?.let(::haConditionEmoji)
        )
        return WeatherResult.Success(reading)
    }

    /**
     * Holt ALLE States und extrahiert zugeordnete Sensoren. Ein einziger HTTP-Call für
     * beliebig viele Sensoren.
     */
    private fun fetchMapped(): WeatherResult {
        // One request for all states, however many slots are mapped.
        val url = baseUrl.trimEnd('/') + "/api/states"
        return runCatching {
            haGet(url, token).use { resp ->
                when (resp.code) {
                    200 -> {
                        val body = resp.body?.string().orEmpty()
                        // A blank body parses as an empty array, leaving no states, so
                        // buildFromMapping returns the no-temperature error.
                        val arr = JSONArray(body.ifBlank { "[]" })
                        // Index: entity_id → (state, unit_of_measurement, friendly_name)
                        val states = HashMap<String, EntityState>(arr.length() * 2)
                        for (i in 0 until arr.length()) {
                            // Entries that are not objects or have a blank entity_id are skipped;
                            // a repeated id overwrites the earlier entry.
                            val o = arr.optJSONObject(i) ?: continue
                            val id = o.optString("entity_id")
                            if (id.isBlank()) continue
                            val attrs = o.optJSONObject("attributes")
                            val stateStr = o.optString("state")
                            val unit = attrs?.optString("unit_of_measurement").orEmpty()
                            val friendly = attrs?.optString("friendly_name")?.ifBlank { null }
                            states[id] = EntityState(stateStr, unit, friendly)
                        }
                        buildFromMapping(states)
                    }
                    // Every other code, including 404, falls into the generic HTTP error.
                    401 -> WeatherResult.Error("HA: Token ungültig (401)")
                    else -> WeatherResult.Error("HA HTTP ${resp.code}")
                }
            }
        }.getOrElse { e ->
            WeatherResult.Error("Home Assistant nicht erreichbar: ${e.message}")
        }
    }

    /** Liefert die zugeordnete Entity oder null, nie Exception. */
    private fun mappedEntity(states: Map<String, EntityState>, slot: HaSensorSlot): EntityState? {
        // mapping keys are slot ids and values are entity ids; the result is null when the slot is
        // unmapped or the entity is absent from states.
        val id = mapping[slot.id] ?: return null
        return states[id]
    }

    /**
     * A comma is accepted as decimal separator, so "1013,2" becomes 1013.2; non-numeric states
     * give null.
     */
    private fun mappedDouble(states: Map<String, EntityState>, slot: HaSensorSlot): Double? =
        mappedEntity(states, slot)?.state?.replace(',', '.')?.toDoubleOrNull()

    /**
     * Math.round rounds half up, so 64.5 becomes 65 and 64.4 becomes 64.
     */
    private fun mappedInt(states: Map<String, EntityState>, slot: HaSensorSlot): Int? =
        mappedDouble(states, slot)?.let { Math.round(it).toInt() }

    private fun mappedKmh(states: Map<String, EntityState>, slot: HaSensorSlot): Double? {
        val e = mappedEntity(states, slot) ?: return null
        // The unit comes from unit_of_measurement and may be empty when the entity has none.
        val raw = e.state.replace(',', '.').toDoubleOrNull() ?: return null
        return toKmh(raw, e.unit)
    }

    /**
     * Baut einen Reading aus den gemappten Sensoren. Der Temperatur-Wert darf
     * NICHT null sein — er ist der eigentliche Reading-Anker. Alle anderen Felder
     * optional.
     */
    private fun buildFromMapping(states: Map<String, EntityState>): WeatherResult {
        // Haupt-Anker: TEMPERATURE-Slot. Wenn dort nichts gemappt ist, nehmen wir die
        // `entityId` als Rückfall.
        val tempEntity = mappedEntity(states, HaSensorSlot.TEMPERATURE)
            ?: entityId.takeIf { it.isNotBlank() }?.let { states[it] }
            ?: return WeatherResult.Error("Keine Temperatur-Entity zugeordnet")

        // A temperature entity that is found but not numeric returns the same error as a missing
        // one.
        val rawTemp = tempEntity.state.replace(',', '.').toDoubleOrNull()
            ?: return WeatherResult.Error("Keine Temperatur-Entity zugeordnet")
        // Uses the entity's unit_of_measurement for the same °F check as parseWeatherEntity.
        val tempC = if (tempEntity.unit.contains("F")) (rawTemp - 32.0) * 5.0 / 9.0 else rawTemp

        // Windwerte werden anhand von `unit_of_measurement` in km/h umgerechnet.
        val humidity = mappedInt(states, HaSensorSlot.HUMIDITY)
        val windKmh = mappedKmh(states, HaSensorSlot.WIND_SPEED)
        val gustKmh = mappedKmh(states, HaSensorSlot.GUSTS)
        val conditionEntity = mappedEntity(states, HaSensorSlot.CONDITION)

        // The label falls back to the temperature entity's friendly name, not to names of other
        // slots.
        val label = friendlyOverride
            ?: tempEntity.friendlyName
            ?: "Zuhause"

        // A mapped dew-point sensor takes precedence over the value computed from humidity. Every
        // other slot stays null when it is unmapped or not numeric.
        val reading = WeatherReading(
            temperatureC = tempC,
            locationLabel = label,
            source = WeatherSourceType.HOME_ASSISTANT,
            dewPointC = mappedDouble(states, HaSensorSlot.DEW_POINT)
                ?: humidity?.let { computeDewPoint(tempC, it.toDouble()) },
            humidityPct = humidity,
            pressureHpa = mappedDouble(states, HaSensorSlot.PRESSURE),
            uvIndexMax = mappedDouble(states, HaSensorSlot.UV),
            windSpeedKmh = windKmh,
            windDirDeg = mappedInt(states, HaSensorSlot.WIND_DIR),
            precipitationMm = mappedDouble(states, HaSensorSlot.PRECIPITATION),
            cloudPct = mappedInt(states, HaSensorSlot.CLOUD),
            gustKmh = gustKmh,
            conditionEmoji = conditionEntity?.state
                ?.takeIf { it.isNotBlank() }
                ?.let(::haConditionEmoji),
            apparentC = mappedDouble(states, HaSensorSlot.APPARENT),
            tempMaxC = mappedDouble(states, HaSensorSlot.TEMP_MAX),
            tempMinC = mappedDouble(states, HaSensorSlot.TEMP_MIN)
        )
        return WeatherResult.Success(reading)
    }
}

/**
 * One lazily built client is shared by all sources and by fetchHaEntityIds. Connect and read each
 * time out after 8 seconds.
 */
private val haHttpClient: OkHttpClient by lazy {
    OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .build()
}

/**
 * execute blocks and throws on network failure, so callers run it on Dispatchers.IO inside
 * runCatching and close the Response with use.
 */
private fun haGet(url: String, token: String): Response =
    haHttpClient.newCall(
        Request.Builder().url(url).header("Authorization", "Bearer $token").build()
    ).execute()

/**
 * Listet die per Long-Lived-Token sichtbaren Wetterquellen einer
 * Home-Assistant-Instanz: `sensor.*` und `weather.*`, sortiert.
 */
suspend fun fetchHaEntityIds(baseUrl: String, token: String): List<String> =
    withContext(Dispatchers.IO) {
        // Blank configuration, a non-200 status and any exception all yield an empty list, so
        // callers cannot tell these cases apart.
        if (baseUrl.isBlank() || token.isBlank()) return@withContext emptyList()
        runCatching {
            haGet("${baseUrl.trimEnd('/')}/api/states", token).use { response ->
                if (response.code != 200) return@use emptyList()
                val body = response.body?.string().orEmpty().ifBlank { "[]" }
                val arr = JSONArray(body)
                val ids = buildList {
                    for (i in 0 until arr.length()) {
                        // A missing entity_id reads as "" and fails both prefix checks; only
                        // non-object entries hit continue.
                        val id = arr.optJSONObject(i)?.optString("entity_id") ?: continue
                        if (id.startsWith("sensor.") || id.startsWith("weather.")) add(id)
                    }
                }
                // Sorted lexicographically, so every "sensor." id comes before any "weather." id.
                ids.sorted()
            }
        }.onFailure { e ->
            Log.d("WetterCamHA", "HA Entities-Abruf fehlgeschlagen: ${e.javaClass.simpleName}: ${e.message}")
        }.getOrDefault(emptyList())
    }
