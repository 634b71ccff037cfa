/*
 * Builds the phrase that compares today's screen time with the daily average, and a small card
 * that shows one figure above its label. comparison reads only today and averageMs from the
 * report, and Stat is a plain composable that takes ready-made strings.
 */
package com.gardatix.screentime

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.gardatix.launcher.shortDuration
import kotlin.math.abs

/** How today's screen time compares with your usual day. */
private fun comparison(r: UsageReport): String {
    // A zero or negative average gives the plain phrase with no comparison.
    if (r.averageMs <= 0) return "of screen time today"
    val diff = r.today - r.averageMs
    return when {
        // A difference of under five minutes (300,000 ms) counts as average; for example, 62
        // minutes today against a 60-minute average gives a diff of 120,000 ms.
        abs(diff) < 5 * 60_000 -> "today, about your daily average"
        // The diff is negated here so that shortDuration always gets a positive length.
        diff < 0 -> "today, ${shortDuration(-diff)} under your daily average"
        else -> "today, ${shortDuration(diff)} over your daily average"
    }
}

@Composable
private fun Stat(label: String, value: String, modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier,
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceContainer,
    ) {
        // The value goes above its label, and each is kept to one line.
        Column(Modifier.padding(horizontal = 14.dp, vertical = 14.dp)) {
            Text(
                value,
                color = MaterialTheme.colorScheme.onSurface,
                maxLines = 1,
                style = MaterialTheme.typography.headlineSmall,
            )
            Text(
                label,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}
