/*
 * Declares the fixed set of weather values that can each be bound to an entity. Every slot carries
 * a short id, a German display label and a suggested entity id.
 */
package eu.welbevan.wettercam.data

/**
 * Feste Liste der Sensor-Slots. `hint` ist ein Vorschlag für die Entitäts-ID.
 */
enum class HaSensorSlot(val id: String, val label: String, val hint: String) {
    TEMPERATURE("temp", "Temperatur", "sensor.aussentemperatur"),
    HUMIDITY("hum", "Luftfeuchte", "sensor.aussenfeuchte"),
    /**
     * The label tells the user that this value is computed when no entity is set.
     */
    DEW_POINT("dew", "Taupunkt (sonst berechnet)", "sensor.taupunkt"),
    APPARENT("app", "Gefühlte Temperatur", "sensor.gefuehlte_temperatur"),
    TEMP_MAX("tmax", "Tageshöchst-Temperatur", "sensor.aussentemperatur_tageshochst"),
    TEMP_MIN("tmin", "Tagestiefst-Temperatur", "sensor.aussentemperatur_tagestiefst"),
    WIND_SPEED("wind", "Windgeschwindigkeit", "sensor.windgeschwindigkeit"),
    WIND_DIR("wdir", "Windrichtung (Grad)", "sensor.windrichtung"),
    GUSTS("gust", "Windböen", "sensor.windboeen"),
    PRESSURE("press", "Luftdruck", "sensor.luftdruck"),
    PRECIPITATION("rain", "Regenmenge", "sensor.niederschlag"),
    CLOUD("cloud", "Bewölkung", "sensor.bewoelkung"),
    UV("uv", "UV-Index", "sensor.uv_index"),
    /**
     * This is the only slot whose hint is a weather.* entity; all other hints are sensor.*
     * entities.
     */
    CONDITION("cond", "Wetterlage (weather.* oder Text)", "weather.home");
}
