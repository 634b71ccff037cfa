/*
 * Shows a screen-time dashboard with today's total, opens, blocked count, extra time, an hourly
 * chart, a seven-day chart and per-app bars, or a card asking for usage access. onCreate starts a
 * loop tied to the lifecycle that calls refresh once right away and then every minute while the
 * activity is started. refresh writes the hasAccess and report Compose state fields, and the
 * content tree reads them, so each write triggers recomposition. Live per-day state and limit
 * status come from ScreenTime's today and status flows, while the heavier report is built on the
 * IO dispatcher. comparison builds the phrase that compares today's screen time with the daily
 * average, reading only today and averageMs from the report, and Stat is a small card that shows
 * one ready-made figure above its label.
 */
package com.gardatix.screentime

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.gardatix.config.ConfigStore
import com.gardatix.launcher.CalmCard
import com.gardatix.launcher.CalmScreen
import com.gardatix.launcher.ForegroundGuard
import com.gardatix.launcher.FocusTheme
import com.gardatix.launcher.Muted
import com.gardatix.launcher.Eyebrow
import com.gardatix.launcher.PrimaryAction
import com.gardatix.launcher.calmWindow
import com.gardatix.launcher.shortDuration
import java.text.DateFormat
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.TextStyle
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TodayActivity : ComponentActivity() {
    // Re-checked on every refresh, so it updates whenever the dashboard is started
    // again, e.g. after returning from the system settings page. Seeded true so the
    // first frame doesn't show the "permission required" card.
    private var hasAccess by mutableStateOf(true)

    // Built off the main thread, then swapped in.
    private var report by mutableStateOf<UsageReport?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate, so whatever it applies to the window is already in place
        // when the activity is created.
        calmWindow()
        super.onCreate(savedInstanceState)
        val config = ConfigStore.get(this)
        // Load the report while visible and refresh it every minute.
        lifecycleScope.launch {
            // repeatOnLifecycle cancels this block when the activity drops below STARTED and
            // relaunches it on the next start, so the loop never runs in the background and every
            // return triggers an immediate refresh.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                refresh()
                while (true) {
                    // The wait starts after refresh returns, so the real period is one minute plus
                    // however long the refresh took.
                    delay(60_000)
                    refresh()
                }
            }
        }

        setContent {
            val today by ScreenTime.today.collectAsStateWithLifecycle()
            val limitStatus by ScreenTime.status.collectAsStateWithLifecycle()
            FocusTheme(config.grayscale) {
                // Copied to a local because a delegated state property can't be smart-cast; the
                // null check below relies on this stable value.
                val current = report
                CalmScreen(
                    title = "Screen time",
                    value = current?.let { shortDuration(it.today) } ?: "…",
                ) {
                    // hasAccess is checked before report, so a report from before access was
                    // revoked stays hidden. With no report yet and access still assumed, the body
                    // is simply empty.
                    if (!hasAccess) {
                        NoAccessCard()
                    } else if (current != null) {
                        Muted(comparison(current))
                        Stats(today)
                        TodaySection(current)
                        WeekSection(current)
                        AppsSection(current, today, limitStatus)
                    }
                }
            }
        }
    }

    private suspend fun refresh() {
        // When access is missing, this returns early and the previous report is left in place.
        hasAccess = ForegroundGuard.hasUsageAccess(this)
        if (!hasAccess) return
        // Runs the check, then builds the report, both off the main thread.
        report = withContext(Dispatchers.IO) {
            ScreenTime.check(this@TodayActivity, "dashboard")
            ScreenTime.report(this@TodayActivity)
        }
    }

    @Composable
    private fun NoAccessCard() {
        CalmCard {
            Text(
                "Allow usage access",
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSurface,
            )
            Spacer(Modifier.height(6.dp))
            Muted(
                "To show your screen time, this app needs Usage access for " +
                    "Digital Wellbeing. (So it knows how long each app has been on.) " +
                    "Tap below to open the setting, then switch Screen Time on.",
            )
        }
        PrimaryAction(
            "Turn on Usage access",
            onClick = {
                val intent = Intent(
                    Settings.ACTION_USAGE_ACCESS_SETTINGS,
                    Uri.parse("package:$packageName"),
                )
                // Fall back to the plain list if the deep link doesn't resolve.
                startActivity(
                    intent.takeIf { it.resolveActivity(packageManager) != null }
                        ?: Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS),
                )
            },
        )
    }

    @Composable
    private fun Stats(state: DayState?) {
        // Only apps that ScreenTime.counts accepts add to Opens; a null state or null usage map
        // shows 0.
        val monitored = state?.usage?.filterKeys { ScreenTime.counts(this, it) }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Stat("Opens", (monitored?.values?.sumOf { it.opens } ?: 0).toString(), modifier = Modifier.weight(1f))
            Stat("Blocked", (state?.blockedDns ?: 0).toString(), modifier = Modifier.weight(1f))
            val extra = state?.extension?.let {
                // grantedAt is treated as epoch milliseconds and shown as a short time in the
                // device locale; without an extension the stat reads "none".
                DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(it.grantedAt))
            } ?: "none"
            Stat("Extra time", extra, modifier = Modifier.weight(1f))
        }
    }

    @Composable
    private fun TodaySection(report: UsageReport) {
        Spacer(Modifier.height(4.dp))
        Eyebrow("Today by hour")
        CalmCard {
            // withIndex keeps each slot's index, which is shown as the hour. maxByOrNull keeps the
            // first of tied maxima, and takeIf turns an all-zero day into null. For example, if
            // slot 9 holds the largest value, the text reads "Busiest hour: 9h–10h".
            val peak = report.hourly.withIndex()
                .maxByOrNull { it.value }
                ?.takeIf { it.value > 0 }
            HourlyChart(report.hourly, currentHour = LocalTime.now().hour, modifier = Modifier.padding(top = 4.dp))
            Muted(
                if (peak == null) "Nothing yet today."
                else "Busiest hour: ${peak.index}h–${peak.index + 1}h, ${shortDuration(peak.value)}.",
                modifier = Modifier.padding(top = 8.dp),
            )
        }
    }

    @Composable
    private fun WeekSection(report: UsageReport) {
        // Defaults to today (the last bar); tapping a bar selects that day.
        var selected by remember(report.days.size) { mutableIntStateOf(report.days.lastIndex) }
        Eyebrow("Last 7 days")
        CalmCard {
            // On an empty list lastIndex is -1, getOrNull gives null and the header is skipped,
            // but the chart still renders.
            report.days.getOrNull(selected)?.let { shown ->
                val label = if (selected == report.days.lastIndex) "Today"
                else LocalDate.parse(shown.date).dayOfWeek
                    .getDisplayName(TextStyle.FULL, Locale.ENGLISH)
                Row(verticalAlignment = Alignment.Top) {
                    Column(Modifier.weight(1f)) {
                        Text(shortDuration(shown.totalMs), style = MaterialTheme.typography.headlineSmall)
                        Text(
                            label,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                    // The average column is hidden when the average is zero.
                    if (report.averageMs > 0) {
                        Column {
                            Text(
                                shortDuration(report.averageMs),
                                color = MaterialTheme.colorScheme.tertiary,
                                style = MaterialTheme.typography.headlineSmall,
                            )
                            Text(
                                "daily average",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelMedium,
                            )
                        }
                    }
                }
            }
            WeekChart(
                days = report.days,
                averageMs = report.averageMs,
                selected = selected,
                onSelect = { selected = it },
                modifier = Modifier.padding(top = 12.dp),
            )
        }
    }

    @Composable
    private fun AppsSection(
        report: UsageReport,
        state: DayState?,
        limitStatus: Map<String, LimitStatus>,
    ) {
        // Not keyed, so the Today/7 days choice survives the minute refreshes for as long as this
        // section stays in the composition.
        var weekly by remember { mutableStateOf(false) }
        Eyebrow("By app")
        SingleChoiceSegmentedButtonRow {
            listOf("Today", "7 days").forEachIndexed { i, label ->
                SegmentedButton(
                    selected = weekly == (i == 1),
                    onClick = { weekly = i == 1 },
                    shape = SegmentedButtonDefaults.itemShape(i, 2),
                ) { Text(label) }
            }
        }
        val rows = if (weekly) report.weekByApp else report.todayByApp
        // Rebuilt only when the chosen map, the toggle, the limit status or the day state changes.
        val bars = remember(rows, weekly, limitStatus, state) {
            rows.entries
                .filter { it.value >= 60_000 }
                .sortedByDescending { it.value }
                .take(12)
                .map { (pkg, usedMs) ->
                    AppBar(
                        pkg = pkg,
                        label = labelOf(this, pkg),
                        ms = usedMs,
                        // Limits and opens are only shown for today's totals.
                        limitMs = if (weekly) null else limitStatus[pkg]?.limitMs,
                        opens = if (weekly) null else state?.usage?.get(pkg)?.opens,
                    )
                }
        }
        CalmCard {
            // The empty message matches the toggle, so it can show even when the other range has
            // apps.
            if (bars.isEmpty()) {
                Muted(
                    if (weekly) "No app used for a minute or more this week."
                    else "No app used for a minute or more today.",
                )
            } else {
                AppBars(bars)
            }
        }
        // Shown under the card whenever today's state records an extension, whichever range is
        // selected.
        state?.extension?.let { ext ->
            Muted("Extra 5 minutes taken today for ${labelOf(this, ext.pkg)}.")
        }
    }
}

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
