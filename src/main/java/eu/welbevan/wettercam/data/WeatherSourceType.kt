/*
 * Lists the two kinds of weather provider a reading can name.
 */
package eu.welbevan.wettercam.data

enum class WeatherSourceType {
    OPEN_METEO,
    HOME_ASSISTANT,
}
