/*
 * Draws the screen-time charts: an hourly bar strip, a per-day bar chart with an average line and
 * tap selection, and a list of per-app horizontal bars measured against optional limits. Each
 * chart reads theme colors and scales its bars against a maximum with a floor, so small totals
 * don't fill the chart. Heights are multiplied by a grow factor from rememberGrow, so bars rise
 * from zero whenever the input list changes. The day selection is held by the caller, which passes
 * `selected` in and receives taps through onSelect.
 */
package com.gardatix.screentime

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.gardatix.launcher.shortDuration
import java.time.LocalDate
import java.util.Locale

/**
 * Returns a factor that rises from 0 to 1 over 700 ms. Both remember and LaunchedEffect are keyed
 * on key, so a new key creates a fresh Animatable at 0 and starts the animation again.
 */
@Composable
private fun rememberGrow(key: Any): Float {
    val anim = remember(key) { Animatable(0f) }
    LaunchedEffect(key) { anim.animateTo(1f, tween(700)) }
    return anim.value
}

/** Hourly bars; the current hour is drawn in full accent color. */
@Composable
fun HourlyChart(hourly: List<Long>, currentHour: Int, modifier: Modifier = Modifier) {
    val accent = MaterialTheme.colorScheme.primary
    val track = MaterialTheme.colorScheme.surfaceContainerHighest
    val labelColor = MaterialTheme.colorScheme.onSurfaceVariant
    val gridColor = MaterialTheme.colorScheme.outlineVariant
    val grow = rememberGrow(hourly)
    // The scale never drops below one hour (3,600,000 ms), so a busiest hour of 30 minutes only
    // reaches half the chart height.
    val max = (hourly.maxOrNull() ?: 0L).coerceAtLeast(1L * 3_600_000L).toFloat()

    Column(modifier) {
        Canvas(Modifier.fillMaxWidth().height(120.dp)) {
            // Raised to at least 1 so an empty list doesn't divide by zero; the loop then draws no
            // bars.
            val n = hourly.size.coerceAtLeast(1)
            val slot = size.width / n
            // Each bar takes 62% of its slot, and the remaining 38% is split evenly on both sides
            // by the x offset below.
            val barW = slot * 0.62f
            val radius = CornerRadius(barW / 2f)
            // dashed midline
            val gy = size.height * 0.5f
            drawLine(
                gridColor, Offset(0f, gy), Offset(size.width, gy), strokeWidth = 1.dp.toPx(),
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 8f))
            )
            hourly.forEachIndexed { i, ms ->
                val x = i * slot + (slot - barW) / 2f
                // Every hour gets a full-height track, so hours with zero usage still show as an
                // empty column.
                drawRoundRect(track, Offset(x, 0f), Size(barW, size.height), radius)
                if (ms > 0) {
                    // With a 120 px canvas, 900,000 ms against the one-hour floor gives 30 px once
                    // grow reaches 1. The minimum of barW keeps the rounded ends a full
                    // half-circle.
                    val h = (size.height * (ms / max) * grow).coerceAtLeast(barW)
                    // Past hours are drawn at 55% alpha and later hours at 30%. A currentHour
                    // outside the list's indices matches no bar exactly.
                    val color = when {
                        i == currentHour -> accent
                        i < currentHour -> accent.copy(alpha = 0.55f)
                        else -> accent.copy(alpha = 0.30f)
                    }
                    drawRoundRect(color, Offset(x, size.height - h), Size(barW, h), radius)
                }
            }
        }
        Row(Modifier.fillMaxWidth().padding(top = 6.dp)) {
            // Each label gets an equal quarter of the width, so with 24 hourly slots the left
            // edges fall at hours 0, 6, 12 and 18.
            listOf("0h", "6h", "12h", "18h").forEach {
                Text(
                    it, modifier = Modifier.weight(1f), style = MaterialTheme.typography.labelSmall,
                    color = labelColor
                )
            }
        }
    }
}

/** Weekly bars with dashed average line; tap a bar to select the day. */
@Composable
fun WeekChart(
    days: List<DayTotal>,
    averageMs: Long,
    selected: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    val accent = MaterialTheme.colorScheme.primary
    val track = MaterialTheme.colorScheme.surfaceContainerHighest
    val dashColor = MaterialTheme.colorScheme.tertiary
    val labelColor = MaterialTheme.colorScheme.onSurfaceVariant
    val grow = rememberGrow(days)
    // The top of the scale is at least the busiest day, at least the average (so the dashed line
    // stays inside), and at least 30 minutes, plus 10% headroom. For example, a 2 h peak with a 1
    // h average gives 7,920,000 ms.
    val max = (days.maxOfOrNull { it.totalMs } ?: 0L)
        .coerceAtLeast(averageMs)
        .coerceAtLeast(30L * 60_000L)
        .toFloat() * 1.1f

    Column(modifier) {
        Box(Modifier.fillMaxWidth().height(150.dp)) {
            Canvas(Modifier.fillMaxSize()) {
                val n = days.size.coerceAtLeast(1)
                val slot = size.width / n
                val barW = slot * 0.5f
                val radius = CornerRadius(14.dp.toPx())
                days.forEachIndexed { i, d ->
                    val x = i * slot + (slot - barW) / 2f
                    // Days with usage are at least 8 dp tall. Zero days get height 0 and fall to
                    // the 6 dp track stub below.
                    val h = if (d.totalMs > 0) (size.height * (d.totalMs / max) * grow).coerceAtLeast(8.dp.toPx()) else 0f
                    val color = if (i == selected) accent else accent.copy(alpha = 0.35f)
                    if (h > 0f) {
                        drawRoundRect(color, Offset(x, size.height - h), Size(barW, h), radius)
                    } else {
                        drawRoundRect(track, Offset(x, size.height - 6.dp.toPx()), Size(barW, 6.dp.toPx()), radius)
                    }
                }
                if (averageMs > 0) {
                    // Y is measured from the top. Because max includes the 1.1 factor, the line
                    // sits at least about 9% below the top. It is not scaled by grow, so it does
                    // not animate.
                    val y = size.height * (1f - averageMs / max)
                    drawLine(
                        dashColor, Offset(0f, y), Offset(size.width, y), strokeWidth = 1.5f.dp.toPx(),
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 10f))
                    )
                }
            }
            // tap targets
            Row(Modifier.fillMaxSize()) {
                // This is a transparent overlay of equal-weight boxes whose widths match the
                // canvas slots, so tapping anywhere in a column selects that index. indication =
                // null removes the ripple.
                days.forEachIndexed { i, _ ->
                    Box(
                        Modifier.weight(1f).fillMaxHeight().clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null
                        ) { onSelect(i) }
                    )
                }
            }
        }
        Row(Modifier.fillMaxWidth().padding(top = 8.dp)) {
            days.forEachIndexed { i, d ->
                val label = if (i == days.lastIndex) "Today"
                else LocalDate.parse(d.date).dayOfWeek.getDisplayName(java.time.format.TextStyle.SHORT, Locale.ENGLISH)
                Text(
                    label, modifier = Modifier.weight(1f), textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.labelSmall, maxLines = 1,
                    color = if (i == selected) MaterialTheme.colorScheme.onSurface else labelColor
                )
            }
        }
    }
}

/** Horizontal app bars, filled against the limit when one is set. */
@Composable
fun AppBars(rows: List<AppBar>, modifier: Modifier = Modifier) {
    val accent = MaterialTheme.colorScheme.primary
    val track = MaterialTheme.colorScheme.surfaceContainerHighest
    val overColor = MaterialTheme.colorScheme.error
    val grow = rememberGrow(rows)
    // This is the longest app time, used as the scale only for rows that have no limit.
    val max = (rows.maxOfOrNull { it.ms } ?: 1L).coerceAtLeast(1L)
    Column(modifier, verticalArrangement = Arrangement.spacedBy(14.dp)) {
        rows.forEach { r ->
            Column {
                Row(verticalAlignment = Alignment.Bottom) {
                    Text(
                        r.label, modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyLarge,
                        maxLines = 1, overflow = TextOverflow.Ellipsis
                    )
                    val right = shortDuration(r.ms) + (r.limitMs?.let { " / ${shortDuration(it)}" } ?: "")
                    Text(
                        right,
                        style = MaterialTheme.typography.bodyMedium,
                        color = if (r.limitMs != null && r.ms >= r.limitMs) overColor
                        else MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // A row with a limit is measured against that limit, and other rows against the
                // longest app. For example, 45 min used against a 60 min limit fills 0.75 of the
                // track.
                val denom = (r.limitMs?.toFloat() ?: max.toFloat())
                // Clamped to 1 so usage past the limit doesn't draw beyond the track.
                val frac = (r.ms.toFloat() / denom).coerceIn(0f, 1f) * grow
                val over = r.limitMs != null && r.ms >= r.limitMs
                Canvas(Modifier.fillMaxWidth().padding(top = 6.dp).height(8.dp)) {
                    val radius = CornerRadius(size.height / 2, size.height / 2)
                    drawRoundRect(track, cornerRadius = radius)
                    if (frac > 0f) drawRoundRect(
                        if (over) overColor else accent,
                        size = Size((size.width * frac).coerceAtLeast(size.height), size.height),
                        cornerRadius = radius
                    )
                }
                // The info line appears only when there is an open count or a limit. Its parts are
                // joined with a middle dot, and an open count of exactly 1 stays singular.
                if (r.opens != null || r.limitMs != null) {
                    val info = listOfNotNull(
                        r.opens?.let { "$it open${if (it != 1) "s" else ""}" },
                        r.limitMs?.let {
                            // Zero or negative time remaining shows "limit reached" instead of a
                            // duration.
                            val left = it - r.ms
                            if (left <= 0) "limit reached" else "${shortDuration(left)} left"
                        }
                    ).joinToString(" \u00b7 ")
                    Text(
                        info, modifier = Modifier.padding(top = 4.dp),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        }
    }
}
