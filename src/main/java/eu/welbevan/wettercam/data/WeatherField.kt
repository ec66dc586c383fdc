package eu.welbevan.wettercam.data

/**
 * Die wählbaren Wetterfelder.
 */
enum class WeatherField(val id: String, val label: String, val defaultOn: Boolean) {
    /**
     * The ids are the stored keys read by fromIds, so renaming one drops it from saved selections.
     * Declaration order is the order of fromIds and defaultIds.
     */
    DEW_SMILEY("dew", "Taupunkt-Smiley", true),
    APPARENT("app", "Gefühlte Temp.", false),
    HILO("hilo", "Tageshoch/-tief", false),
    HUMIDITY("hum", "Luftfeuchte", true),
    RAIN("rain", "Regenmenge", true),
    WIND("wind", "Wind + Richtung", true),
    GUSTS("gust", "Windböen", false),
    CONDITION("cond", "Wetter-Icon", true),
    CLOUDS("cloud", "Bewölkung", false),
    UV("uv", "UV-Index", false),
    SUN("sun", "Sonne auf/unter", false),
    PRESSURE("press", "Luftdruck", false);

    /** Icon + Wert, oder null wenn der Wert fehlt. */
    fun render(r: WeatherReading): String? = when (this) {
        DEW_SMILEY -> r.dewPointC?.let { "${dewSmiley(it)} ${n0(it)}°" }
        APPARENT -> r.apparentC?.let { "🤚 ${n0(it)}°" }
        // Both values are needed. If either is missing the whole field renders as null.
        HILO -> if (r.tempMaxC != null && r.tempMinC != null)
            "⬆ ${n0(r.tempMaxC)}°  ⬇ ${n0(r.tempMinC)}°" else null
        HUMIDITY -> r.humidityPct?.let { "💧 $it %" }
        // Regen-Ticks: einheitliches Emoji (nicht dynamisch nach Menge) + Wert in mm.
        RAIN -> r.precipitationMm?.let { "☔ ${n1(it)} mm" }
        WIND -> r.windSpeedKmh?.let { "${windArrow(r.windDirDeg)} ${n0(it)} km/h" }
        GUSTS -> r.gustKmh?.let { "💨 ${n0(it)} km/h" }
        // Wetter-Icon = der Zustand selbst (nur das Bild), sonst aus dem Wettercode abgeleitet.
        CONDITION -> r.conditionEmoji ?: r.weatherCode?.let { weatherEmoji(it) }
        CLOUDS -> r.cloudPct?.let { "☁ $it %" }
        UV -> r.uvIndexMax?.let { "UV ${n0(it)}" }
        SUN -> if (r.sunriseHm != null && r.sunsetHm != null)
            "🌅 ${r.sunriseHm}  🌇 ${r.sunsetHm}" else null
        PRESSURE -> r.pressureHpa?.let { "${n0(it)} hPa" }
    }

    /**
     * Farbe zu [render]: Taupunkt-Smiley + gefühlte Temperatur nach Temperatur eingefärbt,
     * alle übrigen Felder null. Fehlt das Quellfeld → null.
     */
    fun renderColor(r: WeatherReading): Int? = when (this) {
        DEW_SMILEY -> r.dewPointC?.let { tempColor(it) }
        APPARENT -> r.apparentC?.let { tempColor(it) }
        else -> null
    }

    /**
     * Zerlegt [render] in Textsegmente mit Farbe: HILO färbt Hoch und Tief je nach ihrer Temperatur
     * (übriger Text null), alle anderen Felder ergeben ein Segment mit der Farbe aus [renderColor].
     */
    fun renderRuns(r: WeatherReading): List<Pair<String, Int?>>? {
        return when (this) {
            // These four segments concatenate to exactly the HILO text from render, so both must
            // change together.
            HILO -> if (r.tempMaxC != null && r.tempMinC != null) listOf<Pair<String, Int?>>(
                "⬆ " to null,
                "${n0(r.tempMaxC)}°" to tempColor(r.tempMaxC),
                "  ⬇ " to null,
                "${n0(r.tempMinC)}°" to tempColor(r.tempMinC),
            ) else null
            else -> render(r)?.let { listOf<Pair<String, Int?>>(it to renderColor(r)) }
        }
    }

    /**
     * fromIds ignores unknown ids. An empty set yields no fields, not the defaults.
     */
    companion object {
        /** Aufgelöste (konfigurierte) Feldmenge aus den gespeicherten Ids. */
        fun fromIds(ids: Set<String>): Set<WeatherField> = entries.filter { it.id in ids }.toSet()

        /** Default-Feldmenge (Taupunkt, Feuchte, Regen, Wind, Wetter-Icon). */
        val defaultIds: Set<String> = entries.filter { it.defaultOn }.map { it.id }.toSet()
    }
}
