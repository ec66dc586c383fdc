/*
 * Turns weather readings into display values: interpolated temperature colours, emoji for dew
 * point, weather codes and condition strings, wind arrows, a dew point from temperature and
 * humidity, wind speed in km/h, and German-style number text. Each function is stateless and
 * independent. Only tempColor reads the two top-level tables, which must keep equal length and
 * pair up by index.
 */
package eu.welbevan.wettercam.data

import android.graphics.Color
import java.util.Locale
import kotlin.math.ln

/* --------- Farben / Emojis ---------- */

private val TEMP_STOPS = doubleArrayOf(-40.0, -30.0, -24.0, -18.0, -12.0, -6.0, 0.0, 3.0, 6.0, 12.0, 15.0, 18.0, 21.0, 24.0, 27.0, 30.0, 33.0, 36.0, 40.0, 44.0, 50.0)
// Vereinfachte, lineinterpolierte Palette (violett → blau → türkis/hellgrün → gelb → orange → rot → dunkelrot → grau)
private val TEMP_RGB = arrayOf(
    intArrayOf(220, 40, 220),   // -40 violett
    intArrayOf(110, 10, 160),   // -30 dunkelviolett
    intArrayOf(40, 20, 165),    // -24 indigo
    intArrayOf(20, 50, 200),    // -18 blau
    intArrayOf(20, 110, 225),   // -12 lichtblau
    intArrayOf(110, 185, 240),  // -6 hellblau
    intArrayOf(205, 232, 245),  // 0 weißlich
    intArrayOf(215, 238, 215),  // +3 hellgrün
    intArrayOf(150, 220, 150),  // +6 grün
    intArrayOf(25, 170, 45),    // +12 grün
    intArrayOf(120, 205, 45),   // +15 gelbgrün
    intArrayOf(245, 240, 35),   // +18 gelb
    intArrayOf(250, 205, 30),   // +21 goldgelb
    intArrayOf(245, 160, 25),   // +24 orange
    intArrayOf(240, 105, 20),   // +27 dunkelorange
    intArrayOf(210, 25, 20),    // +30 rotorange
    intArrayOf(170, 5, 12),     // +33 rot
    intArrayOf(115, 0, 12),     // +36 dunkelrot
    intArrayOf(160, 85, 90),    // +40 granat
    intArrayOf(205, 155, 160),  // +44 rosagrau
    intArrayOf(235, 235, 235)   // +50 nahe weiß
)

/**
 * Clamps to -40..50, picks the segment whose stops enclose the value, and blends each channel
 * linearly. Example: 1.5 °C lies between stops 0 and 3, so u = 0.5 and red = 205 + 10·0.5 = 210.
 */
fun tempColor(c: Double): Int {
    val t = c.coerceIn(TEMP_STOPS.first(), TEMP_STOPS.last())
    var i = 0
    // The size-2 bound keeps i+1 a valid index, even at exactly 50 °C.
    while (i < TEMP_STOPS.size - 2 && t > TEMP_STOPS[i + 1]) i++
    val t0 = TEMP_STOPS[i]; val t1 = TEMP_STOPS[i + 1]
    val c0 = TEMP_RGB[i]; val c1 = TEMP_RGB[i + 1]
    // Guards against equal neighbouring stops, which would otherwise divide by zero.
    val u = if (t1 > t0) ((t - t0) / (t1 - t0)) else 0.0
    // toInt truncates rather than rounds.
    val r = (c0[0] + (c1[0] - c0[0]) * u).toInt()
    val g = (c0[1] + (c1[1] - c0[1]) * u).toInt()
    val b = (c0[2] + (c1[2] - c0[2]) * u).toInt()
    return Color.rgb(r, g, b)
}

/**
 * Exactly 15.0 or 20.0 falls into the neutral middle face.
 */
fun dewSmiley(dewC: Double): String = when {
    dewC > 20.0 -> "🥵"
    dewC < 15.0 -> "😎"
    else -> "🙂"
}

/**
 * Codes outside the listed groups fall back to the thermometer.
 */
fun weatherEmoji(code: Int): String = when (code) {
    0 -> "☀️"                      // Klar
    1, 2 -> "⛅"                   // Heiter
    3 -> "☁️"                      // Bewölkt
    45, 48 -> "🌫️"                // Nebel
    51, 52, 53, 54, 55, 56, 57 -> "🌦️"
    61, 62, 63, 64, 65, 66, 67 -> "🌧️"
    71, 72, 73, 74, 75, 76, 77 -> "❄️"
    80, 81, 82 -> "🌧️"
    85, 86 -> "🌨️"
    95, 96, 97, 98, 99 -> "⛈️"
    else -> "🌡"
}

fun haConditionEmoji(condition: String): String {
    // Lowercasing makes the match case-insensitive.
    return when (condition.lowercase()) {
        "clear-night" -> "🌙"      // Mond
        "sunny"       -> "☀️"     // Sonne
        "partlycloudy"-> "⛅"     // Sonne/Wolken
        "cloudy"      -> "☁️"
        "fog"         -> "🌫️"
        "rainy"       -> "🌧️"
        "pouring"     -> "🌧️"
        "snowy"       -> "❄️"
        "snowy-rainy" -> "🌨️"
        "lightning", "lightning-rainy" -> "⛈️"
        "hail"        -> "🌨️"
        "windy"       -> "💨"
        "windy-variant"-> "💨"
        "clear"       -> "☀️"
        "exceptional" -> "⚠️"
        else          -> "🌡"
    }
}

fun windArrow(fromDeg: Int?): String {
    if (fromDeg == null) return "•"
    // The input is the direction the wind comes from, and the arrow shows where it blows. Example:
    // from 270° gives 90°, then (90+22)/45 = 2, so "→".
    val toDeg = (fromDeg + 180) % 360
    val dirs = listOf("↑","↗","→","↘","↓","↙","←","↖")
    // Adding 22 centres each 45° sector on its arrow, so 338° to 22° all map to "↑".
    val idx = (((toDeg + 22) % 360) / 45) % 8
    return dirs[idx]
}

// Taupunkt (°C) aus Temperatur (°C) und relativer Feuchte (%)
fun computeDewPoint(tC: Double, rhPct: Double): Double {
    val a = 17.62; val b = 243.12
    // The lower bound keeps ln away from zero. Example: 20 °C at 50 % gives about 9.3 °C.
    val rh = rhPct.coerceIn(1.0, 100.0)
    val alpha = ln(rh / 100.0) + (a * tC) / (b + tC)
    val td = (b * alpha) / (a - alpha)
    return td
}

// Falls dein Wind evtl. in Knoten/MPH etc. kommt, bleibt hier km/h als Standard.
fun toKmh(speed: Double, unit: String?): Double {
    // A null or unknown unit is taken as km/h, and matching ignores case. Example: 10 kn gives
    // 18.52.
    return when (unit?.lowercase()) {
        "kn", "kt", "knots" -> speed * 1.852
        "mph" -> speed * 1.609344
        "m/s" -> speed * 3.6
        else -> speed // annehmen: km/h
    }
}

/**
 * The German locale gives a comma decimal separator, so n1(2.46) gives "2,5".
 */
internal fun n0(v: Double): String = String.format(Locale.GERMANY, "%.0f", v)
internal fun n1(v: Double): String = String.format(Locale.GERMANY, "%.1f", v)
