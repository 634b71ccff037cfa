package com.gardatix.screentime

import android.app.AppOpsManager
import android.app.usage.UsageEvents.Event
import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.Looper
import android.os.Process
import androidx.test.core.app.ApplicationProvider
import com.gardatix.config.AppRule
import com.gardatix.config.ConfigStore
import com.gardatix.config.FocusConfig
import com.gardatix.launcher.installApp
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.TimeZone
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

val ctx: Context get() = ApplicationProvider.getApplicationContext()

/** Installs [pkg] with a launcher activity, so it has a label and a launch intent. */
fun installApp(pkg: String, label: String) = installApp(ctx, pkg, label)

/** An enforcing config with [apps] and any further change. */
fun configure(apps: Map<String, AppRule>, more: (FocusConfig) -> FocusConfig = { it }) =
    ConfigStore.update(ctx, "test") { more(it.copy(setupComplete = true, apps = apps)) }

fun usageAccess(allowed: Boolean) = shadowOf(ctx.getSystemService(AppOpsManager::class.java)).setMode(
    AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), ctx.packageName,
    if (allowed) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_IGNORED,
)

/** [pkg] in front from [minutesAgo] for [minutes]. */
fun used(pkg: String, minutesAgo: Double, minutes: Double) {
    val usm = shadowOf(ctx.getSystemService(UsageStatsManager::class.java))
    val start = System.currentTimeMillis() - (minutesAgo * 60_000).toLong()
    usm.addEvent(pkg, start, Event.ACTIVITY_RESUMED)
    usm.addEvent(pkg, start + (minutes * 60_000).toLong(), Event.ACTIVITY_PAUSED)
}

/** Puts the local clock near noon, so minutes back from now stay within today. */
fun middayZone() = TimeZone.setDefault(
    TimeZone.getTimeZone(ZoneOffset.ofHours(12 - ZonedDateTime.now(ZoneOffset.UTC).hour))
)

/** Polls [cond] while letting the main looper run, for work done on other threads. */
fun waitFor(cond: () -> Boolean) {
    repeat(1000) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        Thread.sleep(20)
    }
    fail("condition not met")
}
