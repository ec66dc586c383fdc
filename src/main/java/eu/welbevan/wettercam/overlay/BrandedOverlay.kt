package eu.welbevan.wettercam.overlay

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface

import eu.welbevan.wettercam.data.BrandMode
import eu.welbevan.wettercam.data.ExtrasPosition
import eu.welbevan.wettercam.data.LogoSide
import eu.welbevan.wettercam.data.StampEdge
import eu.welbevan.wettercam.data.WeatherField
import eu.welbevan.wettercam.data.WeatherReading
import eu.welbevan.wettercam.data.WeatherSourceType
import eu.welbevan.wettercam.data.tempColor

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.min

/**
 * Rendert den Branding-Stempel (Wettercam-Stil) in ein Bitmap.
 */
class BrandedOverlay(
    // Schrift der Textzeilen (Datum, Ort, Temperatur)
    private val monoTypeface: Typeface? = null,
    // optionales Logo; null = nur Text
    private val logo: Bitmap? = null,
    // Marken-Text neben dem Logo bzw. allein
    private val brandText: String = "muster|MARKE",
    private val brandMode: BrandMode = BrandMode.LOGO,
    private val logoScale: Float = 1f,
    private val edge: StampEdge = StampEdge.BOTTOM,
    private val logoSide: LogoSide = LogoSide.LEFT,
    private val extrasFields: List<WeatherField> = emptyList(),
    private val extrasPosition: ExtrasPosition = ExtrasPosition.OFF,
    private val extrasScale: Float = 1f,
) {

    private val accent = Color.parseColor("#98C218")
    private val ink = Color.parseColor("#E7E1D6")
    private val sub = Color.parseColor("#B8B2A6")
    private val dateFmt = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY)

    /** Stempel auf [source] legen und ein **neues** (mutables) Bitmap zurückgeben. */
    fun render(source: Bitmap, reading: WeatherReading?): Bitmap {
        val out = source.copy(Bitmap.Config.ARGB_8888, true)
        drawStamp(Canvas(out), out.width, out.height, reading)
        return out
    }

    /**
     * Nur der Stempel auf **transparentem** Grund ([width] × [height]).
     */
    fun renderTransparent(width: Int, height: Int, reading: WeatherReading?): Bitmap {
        val out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        drawStamp(Canvas(out), width, height, reading)
        return out
    }

    private fun drawStamp(canvas: Canvas, w: Int, h: Int, reading: WeatherReading?) {
        val wF = w.toFloat()
        val hF = h.toFloat()

        // Maßstab: die kürzere Seite trägt die Skalierung.
        val unit = min(wF, hF) / 100f

        // Streifen am oberen oder unteren Rand; der Verlauf wird zum Bildrand hin dunkel.
        val bandHeight = hF * 0.18f
        val bandTopF = if (edge == StampEdge.BOTTOM) hF - bandHeight else 0f
        val gradTop = if (edge == StampEdge.BOTTOM) bandTopF else bandHeight
        val gradBot = if (edge == StampEdge.BOTTOM) hF else 0f

        val grad = Paint().apply {
            shader = LinearGradient(
                0f, gradTop, 0f, gradBot,
                Color.TRANSPARENT, Color.argb(190, 5, 5, 5),
                Shader.TileMode.CLAMP
            )
        }
        canvas.drawRect(0f, bandTopF, wF, bandTopF + bandHeight, grad)

        // Kopf: TECHNISCHE Schrift (Mono). Fallback, falls keine gesetzt ist.
        val tf = monoTypeface ?: Typeface.MONOSPACE
        val mono = Typeface.create(tf, Typeface.BOLD)
        val margin = 5f * unit
        val rowTop = bandTopF + bandHeight * 0.48f
        val rowBot = bandTopF + bandHeight * 0.80f

        // Logo auf der gewählten Seite, Temperatur gegenüber; Ort/Quelle unter
        // dem Logo, Datum unter der Temperatur.
        val logoLeft = logoSide == LogoSide.LEFT
        val leftX = if (logoLeft) margin else wF - margin
        val rightX = if (logoLeft) wF - margin else margin
        val alignLeft = if (logoLeft) Paint.Align.LEFT else Paint.Align.RIGHT
        val alignRight = if (logoLeft) Paint.Align.RIGHT else Paint.Align.LEFT

        // Was gezeigt wird: TEXT unterdrückt das Logo; LOGO/BEIDE nutzen es (falls da).
        val lg = if (brandMode == BrandMode.TEXT) null else logo
        val logoOnly = brandMode != BrandMode.TEXT && brandMode != BrandMode.BOTH && lg != null
        val showText = !logoOnly

        // Marken-Text
        val brandPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ink
            textSize = 4.2f * unit
            typeface = mono
            textAlign = alignLeft
        }
        if (lg != null) {
            val gap = 2.5f * unit
            // Ziel-Höhe: Rand × logoScale, nie höher als 85 % des Streifens.
            val drawnH = min(logoScale * margin, bandHeight * 0.85f)
            val drawnW = lg.width * (drawnH / lg.height)
            val originY = rowTop - drawnH * 0.82f        // an der Grundlinie der oberen Zeile ausgerichtet
            val originX = if (logoLeft) margin else (wF - margin - drawnW)
            val dst = RectF(originX, originY, originX + drawnW, originY + drawnH)
            canvas.drawBitmap(lg, null, dst, Paint(Paint.ANTI_ALIAS_FLAG).apply { isFilterBitmap = true })
            if (showText && brandText.isNotBlank()) {                 // Wörter neben dem Logo
                if (logoLeft) {
                    brandPaint.textAlign = Paint.Align.LEFT
                    canvas.drawText(brandText, originX + drawnW + gap, rowTop, brandPaint)
                } else {
                    brandPaint.textAlign = Paint.Align.RIGHT
                    canvas.drawText(brandText, originX - gap, rowTop, brandPaint)
                }
            }
        } else if (showText && brandText.isNotBlank()) {
            // kein Logo -> Marken-Text in der oberen Zeile
            canvas.drawText(brandText, leftX, rowTop, brandPaint)
        }

        // Zweite Zeile: Ort und Quelle (auf der Logo-Seite)
        val subPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = sub
            textSize = 2.8f * unit
            typeface = tf
            textAlign = alignLeft
        }
        val second = reading?.let { "${it.locationLabel}${sourceLabel(it.source)}" } ?: ""
        canvas.drawText(second, leftX, rowBot, subPaint)

        // Wert: Temperatur, groß (gegenüber dem Logo)
        if (reading != null) {
            val valPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = tempColor(reading.temperatureC)
                textSize = 6.5f * unit
                typeface = mono
                textAlign = alignRight
            }
            val tempText = reading.formattedTemp()
            canvas.drawText(tempText, rightX, rowTop, valPaint)
            // markanter Akzent-Block neben der Temperatur
            val tw = valPaint.measureText(tempText)
            val barW = 0.9f * unit
            val barH = 5.2f * unit
            val barLeft = if (alignRight == Paint.Align.RIGHT) rightX - tw - 2.5f * unit else rightX + tw + 1.6f * unit
            val barTop = rowTop - 4.6f * unit
            canvas.drawRect(barLeft, barTop, barLeft + barW, barTop + barH,
                Paint().apply { color = accent })

            // Datum unter der Temperatur
            val datePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = sub
                textSize = 2.8f * unit
                typeface = tf
                textAlign = alignRight
            }
            canvas.drawText(dateFmt.format(Date(reading.timestampMillis)), rightX, rowBot, datePaint)
        }

        // Zusätzliche Wetterfelder im bzw. am Stempel-Streifen
        if (reading != null) drawWeatherExtras(
            canvas,
            extrasFields,
            reading,
            extrasPosition,
            edge,
            0f,
            0f,
            wF,
            hF,
            bandTopF,
            bandHeight,
            unit,
            tf,
            ink,
            extrasScale,
        )
    }

    private fun sourceLabel(s: WeatherSourceType) = when (s) {
        WeatherSourceType.HOME_ASSISTANT -> ""
        WeatherSourceType.OPEN_METEO -> " · Unterwegs"
    }
}
