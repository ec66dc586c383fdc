/*
 * Draws a weather stamp preview in a Compose Canvas on top of the camera view. It can first darken
 * everything outside the target aspect-ratio crop, then paints a gradient band at the crop's top
 * or bottom edge. Brand (logo and/or text) and location go on the logo side, temperature and time
 * on the opposite side. Every size derives from cs, one hundredth of the crop's shorter side, so
 * the layout scales with the crop; weather extras are delegated to drawWeatherExtras with the same
 * crop, band and unit.
 */
package eu.welbevan.wettercam.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import eu.welbevan.wettercam.data.AspectRatioOption
import eu.welbevan.wettercam.data.BrandMode
import eu.welbevan.wettercam.data.LogoSide
import eu.welbevan.wettercam.data.StampEdge
import eu.welbevan.wettercam.data.WeatherReading
import eu.welbevan.wettercam.data.WeatherSourceType
import eu.welbevan.wettercam.data.tempColor
import eu.welbevan.wettercam.overlay.drawWeatherExtras
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.min

/**
 * Ink is the primary text colour and is also passed as ARGB to the extras; Sub colours the smaller
 * secondary lines.
 */
private val Ink = Color(0xFFE7E1D6)
private val Sub = Color(0xFFB8B2A6)

@Composable
fun PreviewOverlay(
    config: PreviewConfig,
    reading: WeatherReading?,
    modifier: Modifier = Modifier,
    /** Kamera-Vorschau: Um die Ziel-Seitenverhältnis-Inhalte dunkel abblenden. */
    drawMask: Boolean = true,
) {
    // remember keeps one formatter across recompositions, with a fixed German pattern and locale.
    val timeFmt = remember { SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY) }
    val ctx = LocalContext.current
    // Keyed on logoUri, so decoding happens during composition and reruns only when the URI
    // changes; null when there is no URI or loading fails.
    val logoBitmap = remember(config.logoUri) { config.logoUri?.let { loadLogoBitmap(ctx, it) } }

    Box(modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Canvas(Modifier.fillMaxSize()) {
            val w = size.width
            val h = size.height
            // Without the mask the whole canvas counts as the crop, so the stamp spans the full
            // area.
            val crop = if (drawMask) cropRect(config.aspect, w, h) else Rect(0f, 0f, w, h)

            // Außerhalb des Crops abdunkeln (zeigt, was auf dem Foto fehlt).
            if (drawMask) {
                val dark = Color.Black.copy(alpha = 0.55f)
                // Top and bottom strips span the full width, while side strips only cover crop.top
                // to crop.bottom, so corners are not darkened twice.
                if (crop.top > 0f) drawRectCompat(dark, 0f, 0f, w, crop.top)
                if (crop.bottom < h) drawRectCompat(dark, 0f, crop.bottom, w, h)
                if (crop.left > 0f) drawRectCompat(dark, 0f, crop.top, crop.left, crop.bottom)
                if (crop.right < w) drawRectCompat(dark, crop.right, crop.top, w, crop.bottom)
            }

            val cw = crop.width
            // Example: a 1080x810 crop gives cs = 8.1, so pad = 40.5 and gap ≈ 20.3.
            val cs = min(cw, crop.height) / 100f

            // Verlaufs-Hinterlegung am gewählten Rand
            val bandH = crop.height * 0.18f
            // The band is 18% of crop height, e.g. 145.8 for an 810-high crop, placed flush
            // against the chosen edge.
            val bandY = if (config.edge == StampEdge.BOTTOM) crop.bottom - bandH else crop.top
            // Start and end swap with the edge, so the gradient always runs from transparent
            // inside to dark at the crop edge.
            val gradStart = if (config.edge == StampEdge.BOTTOM) bandY else bandY + bandH
            val gradEnd = if (config.edge == StampEdge.BOTTOM) bandY + bandH else bandY
            drawRect(
                brush = Brush.verticalGradient(
                    listOf(Color.Transparent, Color(0xCC050505)),
                    startY = gradStart,
                    endY = gradEnd,
                ),
                topLeft = Offset(crop.left, bandY),
                size = Size(cw, bandH),
            )

            val canvas = drawContext.canvas.nativeCanvas
            val pad = cs * 5f
            val lineTop = bandY + bandH * 0.48f
            val lineBot = bandY + bandH * 0.80f
            val logoLeft = isLeft(config.logoSide)
            // Marke/Ort stehen auf der Logo-Seite, Temperatur/Zeit auf der Gegenseite.
            val brandAlign = if (logoLeft) Paint.Align.LEFT else Paint.Align.RIGHT
            val textAlign = if (logoLeft) Paint.Align.RIGHT else Paint.Align.LEFT
            // anchorX sits at the inner padding on the logo side and rightX at the opposite side,
            // so both columns mirror when logoSide changes.
            val anchorX = if (logoLeft) crop.left + pad else crop.left + cw - pad
            val rightX = if (logoLeft) crop.left + cw - pad else crop.left + pad

            val mono = Typeface.MONOSPACE
            val monoBold = Typeface.create(mono, Typeface.BOLD)

            // Text branding also kicks in when no bitmap is available, so the brand text serves as
            // a fallback for a missing logo.
            val useLogo = logoBitmap != null && config.brandMode != BrandMode.TEXT
            val useTextBrand = config.brandMode == BrandMode.TEXT ||
                config.brandMode == BrandMode.BOTH ||
                logoBitmap == null

            val gap = cs * 2.5f
            val brandPaint = makePaint(monoBold, mono, bold = true, align = brandAlign, size = cs * 4.2f, color = Ink)
            // The height check keeps the ratio division from dividing by zero. Example: logoScale
            // 3 and pad 40.5 give 121.5, below the cap of bandH*0.85 = 123.9.
            if (useLogo && logoBitmap.height > 0) {
                val logoSize = minOf(config.logoScale * pad, bandH * 0.85f)
                val ratio = logoSize / logoBitmap.height
                val logoW = logoBitmap.width * ratio
                val logoX = if (logoLeft) crop.left + pad else crop.left + cw - pad - logoW
                // The logo is lifted so that 82% of its height sits above the first baseline,
                // aligning it with the brand text.
                val logoY = lineTop - logoSize * 0.82f
                val logoRect = android.graphics.RectF(logoX, logoY, logoX + logoW, logoY + logoSize)
                val bp = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
                canvas.drawBitmap(logoBitmap, null, logoRect, bp)
                if (useTextBrand && config.brandText.isNotBlank()) {
                    // Left-aligned text starts one gap after the logo; right-aligned text ends one
                    // gap before it.
                    val tx = if (logoLeft) logoX + logoW + gap else logoX - gap
                    canvas.drawText(config.brandText, tx, lineTop, brandPaint)
                }
            } else if (useTextBrand && config.brandText.isNotBlank()) {
                canvas.drawText(config.brandText, anchorX, lineTop, brandPaint)
            }

            // Without a reading, the location line shows a dash placeholder.
            val location = reading?.let { "${it.locationLabel} · ${sourceLabel(it.source)}" } ?: "—"
            canvas.drawText(
                location,
                anchorX,
                lineBot,
                makePaint(monoBold, mono, bold = false, align = brandAlign, size = cs * 2.8f, color = Sub),
            )

            if (reading != null) {
                val pTemp = makePaint(monoBold, mono, bold = true, align = textAlign, size = cs * 6.5f, color = Color(tempColor(reading.temperatureC)))
                val tempStr = reading.formattedTemp()
                canvas.drawText(tempStr, rightX, lineTop, pTemp)
                val tw = pTemp.measureText(tempStr)
                val tick = cs * 0.9f
                // The tick is 0.9cs wide, so on the left side its right edge ends gap - 0.9cs =
                // 1.6cs before the right-aligned text, matching the 1.6cs spacing after
                // left-aligned text.
                val tickX = if (logoLeft) rightX - tw - gap else rightX + tw + cs * 1.6f
                // The tick runs from 4.6cs above the baseline to 0.6cs below it.
                drawRect(
                    color = Lime,
                    topLeft = Offset(tickX, lineTop - cs * 4.6f),
                    size = Size(tick, cs * 5.2f),
                )

                canvas.drawText(
                    timeFmt.format(Date(reading.timestampMillis)),
                    rightX,
                    lineBot,
                    makePaint(monoBold, mono, bold = false, align = textAlign, size = cs * 2.8f, color = Sub),
                )
            }

            // Wettererscheinungen
            if (reading != null) {
                drawWeatherExtras(
                    canvas = canvas,
                    fields = config.extrasFields,
                    reading = reading,
                    position = config.extrasPosition,
                    edge = config.edge,
                    left = crop.left,
                    top = crop.top,
                    right = crop.right,
                    bottom = crop.bottom,
                    bandTop = bandY,
                    bandHeight = bandH,
                    unit = cs,
                    typeface = mono,
                    inkColor = Ink.toArgb(),
                    scale = config.extrasScale,
                )
            }
        }
    }
}

private fun isLeft(side: LogoSide): Boolean = side == LogoSide.LEFT

/**
 * Each call builds a fresh anti-aliased Paint; bold chooses between the two passed typefaces.
 */
private fun makePaint(
    monoBold: Typeface,
    mono: Typeface,
    bold: Boolean,
    align: Paint.Align,
    size: Float,
    color: Color,
): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    this.color = color.toArgb()
    textSize = size
    typeface = if (bold) monoBold else mono
    textAlign = align
}

/** Berechnet die Crop-Bounds (Pixel) für ein Ziel-Seitenverhältnis READ-ONLY zum Abblenden. */
private fun cropRect(aspect: AspectRatioOption, w: Float, h: Float): Rect {
    val r = aspect.previewBoxRatio()
    // Portrait canvases use the ratio as width/height, landscape ones invert it. Example: ratio
    // 3x4 on 1080x1920 gives targetR 0.75 against screenR 0.5625.
    val targetR = if (h >= w) r.width.toFloat() / r.height else r.height.toFloat() / r.width
    val screenR = w / h
    // A wider target is letterboxed: 1080/0.75 = 1440 high, top (1920-1440)/2 = 240, giving rect
    // 0,240,1080,1680; otherwise the rect is pillarboxed horizontally.
    return if (targetR > screenR) {
        val ch = w / targetR
        Rect(0f, (h - ch) / 2f, w, (h - ch) / 2f + ch)
    } else {
        val cw = h * targetR
        Rect((w - cw) / 2f, 0f, (w - cw) / 2f + cw, h)
    }
}

private fun androidx.compose.ui.graphics.drawscope.DrawScope.drawRectCompat(
    color: Color,
    l: Float,
    t: Float,
    r: Float,
    b: Float,
) {
    // Converts edge coordinates into the topLeft-plus-size form that drawRect expects.
    drawRect(color, topLeft = Offset(l, t), size = Size(r - l, b - t))
}

/**
 * Maps each weather source to the German label shown after the location.
 */
private fun sourceLabel(s: WeatherSourceType): String = when (s) {
    WeatherSourceType.HOME_ASSISTANT -> "Zuhause"
    WeatherSourceType.OPEN_METEO -> "Unterwegs"
}

private fun loadLogoBitmap(ctx: android.content.Context, uriStr: String): Bitmap? =
    runCatching {
        ctx.contentResolver.openInputStream(Uri.parse(uriStr))?.use { BitmapFactory.decodeStream(it) }
    }.getOrNull()
