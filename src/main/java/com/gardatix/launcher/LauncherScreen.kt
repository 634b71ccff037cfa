/*
 * Draws the home screen from the state HomeActivity collects: the clock, whose long press opens
 * the admin; the intention line in green under it, hidden when empty; an optional banner with its
 * action; today's screen time, which opens the dashboard; the visible apps as a lazy list, one
 * ItemContent row each, keyed on the package name; and the dock. The clock and the row tags share
 * one time value that ticks at every minute boundary.
 */
package com.gardatix.launcher

import android.text.format.DateFormat
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.gardatix.config.FocusConfig
import com.gardatix.gateway.GatewayState
import com.gardatix.screentime.DayState
import com.gardatix.screentime.LimitStatus
import com.gardatix.screentime.ScreenTime
import java.util.Date
import kotlinx.coroutines.delay

/**
 * The home screen. [decisions] are the rows to show, already filtered and sorted; [cfg] and
 * [gateway] may still be null while they load.
 */
// combinedClickable, for the clock's long press, is still marked experimental in this foundation.
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun LauncherScreen(
    cfg: FocusConfig?,
    decisions: List<Decision>,
    status: Map<String, LimitStatus>,
    gateway: GatewayState?,
    today: DayState?,
    onTile: (Decision) -> Unit,
    onToday: () -> Unit,
    onAdmin: () -> Unit,
    onDock: (DockItem) -> Unit,
    banner: HomeBanner?,
    onBanner: (HomeBanner) -> Unit,
) {
    val context = LocalContext.current
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Wakes at each minute boundary, so the clock turns over on time and the tags follow it.
    LaunchedEffect(Unit) {
        while (true) {
            delay(60_000 - now % 60_000)
            now = System.currentTimeMillis()
        }
    }
    // Counted the way the dashboard counts it, so both screens show the same total.
    val usedMs = remember(today) { today?.let { ScreenTime.total(context, it.usage) } ?: 0L }
    val colors = MaterialTheme.colorScheme

    Surface(Modifier.fillMaxSize(), color = colors.background) {
        Column(Modifier.fillMaxSize().systemBarsPadding()) {
            Column(Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 24.dp)) {
                // The long press is the way into the admin; a plain tap does nothing.
                Text(
                    text = DateFormat.getTimeFormat(context).format(Date(now)),
                    style = MaterialTheme.typography.displayLarge,
                    color = colors.onBackground,
                    modifier = Modifier.combinedClickable(
                        onLongClickLabel = "Admin",
                        onLongClick = onAdmin,
                        onClick = {},
                    ),
                )
                cfg?.intention?.takeIf { it.isNotBlank() }?.let {
                    Text(it, style = MaterialTheme.typography.titleMedium, color = colors.primary)
                }
                Spacer(Modifier.height(12.dp))
                Muted(
                    "Screen time today: ${shortDuration(usedMs)}",
                    modifier = Modifier.clickable(onClickLabel = "Open screen time", onClick = onToday),
                )
            }
            banner?.let {
                Column(Modifier.padding(horizontal = 24.dp)) {
                    CalmCard {
                        Text(it.title, style = MaterialTheme.typography.titleMedium)
                        Muted(it.text)
                        PrimaryAction(it.action) { onBanner(it) }
                    }
                }
            }
            val content = ItemContent(
                items = decisions,
                limits = status,
                gateway = gateway ?: GatewayState(),
                gates = cfg?.apps?.mapValues { it.value.gate } ?: emptyMap(),
                now = now,
                onOpen = onTile,
                colors = colors,
            )
            LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
                items(
                    count = decisions.size,
                    key = ItemKey({ it.packageName }, decisions),
                    contentType = ItemContentType(NoContentType, decisions),
                ) { index -> content(this, index) }
            }
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
                DockItem.entries.forEach { item ->
                    TextButton(onClick = { onDock(item) }, modifier = Modifier.weight(1f)) {
                        Text(item.label)
                    }
                }
            }
        }
    }
}
