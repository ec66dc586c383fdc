/*
 * Contract for a weather provider: names its type, suspends while fetching.
 */
package eu.welbevan.wettercam.data

/** Eine Wetterquelle. */
interface WeatherSource {
    val type: WeatherSourceType
    suspend fun fetch(): WeatherResult
}
