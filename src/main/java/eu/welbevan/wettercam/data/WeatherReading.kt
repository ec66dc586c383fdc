/*
 * Holds one weather reading in a uniform shape: required temperature, location label, source and a
 * timestamp that defaults to creation time, plus optional current and daily values left null when
 * unknown. fillMissingFrom copies each optional field from the other reading only where this one
 * is null, so values already present win: with humidity 60 here and 70 there the result keeps 60,
 * while a null UV maximum takes the other reading's value.
 */
package eu.welbevan.wettercam.data

import java.util.Locale

/** Einheitlicher Messwert, unabhängig von der Quelle. */
data class WeatherReading(
    val temperatureC: Double,
    val locationLabel: String,
    val source: WeatherSourceType,
    val timestampMillis: Long = System.currentTimeMillis(),
    // Optionale Zusatzwerte:
    val dewPointC: Double? = null,
    val humidityPct: Int? = null,
    val weatherCode: Int? = null,
    val windSpeedKmh: Double? = null,
    val windDirDeg: Int? = null,
    val precipitationMm: Double? = null,
    val apparentC: Double? = null,
    val pressureHpa: Double? = null,
    val cloudPct: Int? = null,
    val gustKmh: Double? = null,
    val conditionEmoji: String? = null,
    // Tageswerte:
    val uvIndexMax: Double? = null,
    val sunriseHm: String? = null,
    val sunsetHm: String? = null,
    val tempMaxC: Double? = null,
    val tempMinC: Double? = null,
) {
    /**
     * Uses the German locale, so one decimal is kept with a comma as separator: a temperature of
     * 7.0 becomes "7,0 °C".
     */
    fun formattedTemp(): String = "%.1f °C".format(Locale.GERMANY, temperatureC)

    /**
     * Füllt fehlende Zusatzwerte aus [other] auf.
     * Temperatur, Ort, Quelle, Zeitstempel und vorhandene Werte bleiben erhalten.
     */
    fun fillMissingFrom(other: WeatherReading): WeatherReading = copy(
        dewPointC = dewPointC ?: other.dewPointC,
        humidityPct = humidityPct ?: other.humidityPct,
        weatherCode = weatherCode ?: other.weatherCode,
        windSpeedKmh = windSpeedKmh ?: other.windSpeedKmh,
        windDirDeg = windDirDeg ?: other.windDirDeg,
        precipitationMm = precipitationMm ?: other.precipitationMm,
        apparentC = apparentC ?: other.apparentC,
        pressureHpa = pressureHpa ?: other.pressureHpa,
        cloudPct = cloudPct ?: other.cloudPct,
        gustKmh = gustKmh ?: other.gustKmh,
        conditionEmoji = conditionEmoji ?: other.conditionEmoji,
        uvIndexMax = uvIndexMax ?: other.uvIndexMax,
        sunriseHm = sunriseHm ?: other.sunriseHm,
        sunsetHm = sunsetHm ?: other.sunsetHm,
        tempMaxC = tempMaxC ?: other.tempMaxC,
        tempMinC = tempMinC ?: other.tempMinC,
    )
}
