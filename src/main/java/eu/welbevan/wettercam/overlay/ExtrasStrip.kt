/*
 * Draws a weather reading's fields as text lines on a canvas, placed around a stamp band.
 * drawWeatherExtras turns each field into a line of colored text pieces through renderRuns and
 * drops any field that returns null. It passes the lines through drawRuns, which skips empty
 * lists, to drawExtrasStrip, which lays them out. With a TOP or BOTTOM position, default-on fields
 * form the row at that margin and all other fields go into a RIGHT column.
 */
package eu.welbevan.wettercam.overlay

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import eu.welbevan.wettercam.data.ExtrasPosition
import eu.welbevan.wettercam.data.StampEdge
import eu.welbevan.wettercam.data.WeatherField
import eu.welbevan.wettercam.data.WeatherReading

fun drawWeatherExtras(
    canvas: Canvas,
    fields: List<WeatherField>,
    reading: WeatherReading,
    position: ExtrasPosition,
    edge: StampEdge,
    left: Float,
    top: Float,
    right: Float,
    bottom: Float,
    bandTop: Float,
    bandHeight: Float,
    unit: Float,
    typeface: Typeface,
    inkColor: Int,
    scale: Float,
) {
    if (position == ExtrasPosition.OFF) return
    // Splitting the fields keeps the margin row short. Fields that are not default-on are always
    // sent to the right-hand column in this case.
    if (position == ExtrasPosition.TOP || position == ExtrasPosition.BOTTOM) {
        val defaults = fields.filter { it.defaultOn }
        drawRuns(
            canvas, edge, left, top, right, bottom,
            bandTop, bandHeight, unit, typeface, inkColor, scale,
            collectRuns(reading, defaults), position
        )
        val extras = fields.filter { !it.defaultOn }
        drawRuns(
            canvas, edge, left, top, right, bottom,
            bandTop, bandHeight, unit, typeface, inkColor, scale,
            collectRuns(reading, extras), ExtrasPosition.RIGHT
        )
        return
    }
    drawRuns(
        canvas, edge, left, top, right, bottom,
        bandTop, bandHeight, unit, typeface, inkColor, scale,
        collectRuns(reading, fields), position
    )
}

private fun collectRuns(
    reading: WeatherReading,
    fields: List<WeatherField>,
) = fields.mapNotNull { it.renderRuns(reading) }

private fun drawRuns(
    canvas: Canvas,
    edge: StampEdge,
    left: Float,
    top: Float,
    right: Float,
    bottom: Float,
    bandTop: Float,
    bandHeight: Float,
    unit: Float,
    typeface: Typeface,
    inkColor: Int,
    scale: Float,
    lines: List<List<Pair<String, Int?>>>,
    position: ExtrasPosition,
) {
    // An empty list returns before drawExtrasStrip is called, so no Paint is built.
    if (lines.isEmpty()) return
    drawExtrasStrip(
        canvas, lines, position, edge,
        left, top, right, bottom, bandTop, bandHeight,
        unit, typeface, inkColor, scale,
    )
}

/**
 * Paints the extras lines: TOP/BOTTOM as one centered row along that margin;
 * LEFT/RIGHT as a column anchored at that edge, vertically centered in the
 * area outside the stamp band.
 */
fun drawExtrasStrip(
    canvas: Canvas,
    lines: List<List<Pair<String, Int?>>>,
    position: ExtrasPosition,
    edge: StampEdge,
    left: Float,
    top: Float,
    right: Float,
    bottom: Float,
    bandTop: Float,
    bandHeight: Float,
    unit: Float,
    typeface: Typeface,
    inkColor: Int,
    scale: Float,
) {
    if (position == ExtrasPosition.OFF || lines.isEmpty()) return

    // The text size scales with both inputs. For example, unit 10 and scale 1 give 36 px.
    val size = (3.6f * unit) * scale
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = inkColor
        textSize = size
        this.typeface = typeface
        textAlign = Paint.Align.LEFT
        setShadowLayer(size * 0.18f, 0f, unit * 0.15f, Color.argb(200, 0, 0, 0))
    }
    val margin = unit * 4f
    val metrics = paint.fontMetrics
    // Pieces are drawn left to right, each one advancing by its measured width. The color is reset
    // for every piece, so a null override falls back to inkColor instead of keeping the previous
    // piece's color.
    fun drawLine(line: List<Pair<String, Int?>>, x: Float, baseline: Float) {
        var cx = x
        for ((piece, colorOverride) in line) {
            paint.color = colorOverride ?: inkColor
            canvas.drawText(piece, cx, baseline, paint)
            cx += paint.measureText(piece)
        }
    }
    fun lineWidth(line: List<Pair<String, Int?>>) =
        line.fold(0f) { acc, it -> acc + paint.measureText(it.first) }

    when (position) {
        ExtrasPosition.TOP, ExtrasPosition.BOTTOM -> {
            val gap = paint.measureText("   ")
            val widths = lines.map(::lineWidth)
            // The total width is the line widths plus one three-space gap between neighbors. For
            // example, widths 100 and 80 with a gap of 12 give 192.
            val total = widths.sum() + gap * (lines.size - 1).coerceAtLeast(0)
            var x = (left + right) / 2f - total / 2f
            // Ascent is negative, so subtracting it puts the text top a margin below the band or
            // the top edge. For BOTTOM, subtracting descent keeps the descenders a margin above
            // the band or the bottom edge.
            val baseline = if (position == ExtrasPosition.TOP) {
                (if (edge == StampEdge.TOP) bandTop + bandHeight else top) + margin - metrics.ascent
            } else {
                (if (edge == StampEdge.BOTTOM) bandTop else bottom) - margin - metrics.descent
            }
            lines.forEachIndexed { i, line ->
                drawLine(line, x, baseline)
                x += widths[i] + if (i < lines.lastIndex) gap else 0f
            }
        }
        ExtrasPosition.LEFT, ExtrasPosition.RIGHT -> {
            val lineHeight = size * 1.5f
            val columnStart = if (edge == StampEdge.BOTTOM) top else bandTop + bandHeight
            val columnEnd = if (edge == StampEdge.BOTTOM) bandTop else bottom
            // The block of lines is centered in the space outside the band. For example, a span of
            // 0 to 300 with two lines at size 36 gives a line height of 54. That yields (300 -
            // 108) / 2 + 36 = 132 as the first baseline.
            var baseline = (columnStart + columnEnd - lines.size * lineHeight) / 2f + size
            val lineLeft = position == ExtrasPosition.LEFT
            for (line in lines) {
                // Right-hand lines are measured one by one, so each line ends exactly a margin
                // inside the right edge.
                val x = if (lineLeft) left + margin else right - margin - lineWidth(line)
                drawLine(line, x, baseline)
                baseline += lineHeight
            }
        }
        // OFF has already returned at the top of the function. This branch only makes the when
        // exhaustive.
        ExtrasPosition.OFF -> Unit
    }
}
