package eu.welbevan.wettercam.data

/**
 * Sealed, so a when over a WeatherResult can be exhaustive with just Success and Error.
 */
sealed interface WeatherResult {
    /**
     * @param notice optionaler Hinweis zum Ergebnis.
     */
    data class Success(val reading: WeatherReading, val notice: String? = null) : WeatherResult
    data class Error(val message: String) : WeatherResult
}
