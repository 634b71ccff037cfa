/*
 * Turns the system usage event stream into today's per-app foreground time, compares it with the
 * configured daily limits and any bonus extension, and keeps the result as one JSON file per day.
 * check() is the main path: measure() reads the events, Limits evaluates them, each app crossing
 * the warning point is notified once, and the reached and over-limit sets are saved. When the
 * over-limit set changes, the Reconciler is asked to act. startMonitor() runs check() in a loop,
 * waiting for the delay that check() returns. Day state is cached under [lock] and published to
 * the StateFlows, while [checkLock] keeps whole checks from overlapping.
 */
package com.gardatix.screentime

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.os.PowerManager

import com.gardatix.FocusLog
import com.gardatix.R
import com.gardatix.config.ConfigStore
import com.gardatix.config.configJson
import com.gardatix.launcher.ForegroundGuard
import com.gardatix.launcher.Reconciler

import java.io.File
import java.time.LocalDate
import java.time.ZoneId

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Today's per-app usage, warnings, bonus extensions and limit enforcement,
 * derived from the system usage events and the configured daily limits.
 */
object ScreenTime {

    // All day state behind one lock, so no caller can read-modify-save over
    // another caller's result.
    private val lock = Any()

    // Serializes check(): measure() runs outside [lock], so two concurrent
    // checks could otherwise compute different states and save them out of order.
    private val checkLock = Any()

    // Poll interval while the screen is on.
    private const val POLL_MS = 20_000L

    // Day files older than this many days are deleted on monitor start.
    private const val KEEP_DAYS = 30L

    // How far back before midnight to scan for carried state. Must cover
    // the longest a state event can have started before [from].
    private const val LOOK_BACK_MS = 6 * 60 * 60 * 1000L

    private const val TAG = "screentime"

    private const val CHANNEL = "screentime"

    // Live values for observers.
    private val _status = MutableStateFlow<Map<String, LimitStatus>>(emptyMap())
    /**
     * Replaced on every check() with the evaluation of every measured app, keyed by package.
     */
    val status: StateFlow<Map<String, LimitStatus>> = _status
    private val _today = MutableStateFlow<DayState?>(null)
    val today: StateFlow<DayState?> = _today

    /**
     * In-memory copy of today's state, read and written only inside [lock] by day() and save();
     * null until the first read.
     */
    private var day: DayState? = null

    /**
     * Filled lazily once and then kept for the life of the process; concurrent first calls may
     * each compute the same set.
     */
    @Volatile
    private var notCounted: Set<String>? = null

    // Over-limit set last handed to the reconciler.
    internal var reportedOverLimit: Set<String>? = null

    /**
     * Uses the system default zone, as startOf() does, so the day keys and the midnight boundaries
     * agree.
     */
    fun todayDate(): LocalDate = LocalDate.now()
    /**
     * Epoch millis of local midnight; on a daylight-saving change the day between two starts is 23
     * or 25 hours long.
     */
    private fun startOf(date: LocalDate): Long =
        date.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()

    // --- storage: one atomically rewritten JSON file per day ---

    private fun dir(context: Context) = File(context.filesDir, "usage")
    /**
     * Named by the ISO yyyy-MM-dd date, which cleanup() relies on when it compares the first ten
     * characters of a name.
     */
    private fun file(context: Context, date: String) = File(dir(context), "$date.json")

    // Today's state, reloaded from disk when the date has changed.
    fun day(context: Context): DayState = synchronized(lock) {
        val date = todayDate().toString()
        var cached = day
        // After midnight the cached date no longer matches, so the new day is loaded from disk, or
        // started fresh if no file exists.
        if (cached?.date != date) cached = null
        if (cached == null) {
            cached = load(context, date)
            day = cached
            _today.value = cached
        }
        cached
    }

    private fun load(context: Context, date: String): DayState {
        val f = file(context, date)
        // No file yet means nothing has been recorded today.
        if (!f.exists()) return DayState(date)
        return try {
            configJson.decodeFromString(DayState.serializer(), f.readText())
        } catch (e: Exception) {
            // A file we wrote ourselves and can no longer read. The file stays on
            // disk; the day starts over from a fresh state.
            FocusLog.e(TAG, "day file unreadable", e, "date" to date)
            DayState(date)
        }
    }

    /**
     * Re-entering [lock] is allowed because synchronized is reentrant, so addBlockedDns() can call
     * this while holding it.
     */
    private fun save(context: Context, state: DayState) = synchronized(lock) {
        try {
            dir(context).mkdirs()
            // Writes to a temporary file and renames it over the day file, so a reader sees the
            // old or the new content, not a partial write.
            val tmp = File(dir(context), "${state.date}.json.tmp")
            tmp.writeText(configJson.encodeToString(DayState.serializer(), state))
            tmp.renameTo(file(context, state.date))
        } catch (e: Exception) {
            FocusLog.e(TAG, "could not save day", e)
        }
        // Published even when the write failed: the next check() recomputes from
        // measure() anyway.
        day = state
        _today.value = state
    }

    /**
     * Holding [lock] across the read and the save keeps concurrent calls from losing counts:
     * adding 3 and then 2 raises the stored total by 5.
     */
    fun addBlockedDns(context: Context, n: Int) = synchronized(lock) {
        val state = day(context)
        save(context, state.copy(blockedDns = state.blockedDns + n))
    }

    /**
     * Only filled while enforcing, because check() stores an empty set in dry-run or non-enforcing
     * mode.
     */
    fun overLimitToday(context: Context): Set<String> = day(context).overLimit

    // --- minutes ---

    fun measure(context: Context, now: Long = System.currentTimeMillis()): UsageSummary {
        // Without usage access, the app map is empty and no app is in the foreground, so check()
        // sees no use.
        if (!ForegroundGuard.hasUsageAccess(context)) return UsageSummary(emptyMap(), null)
        val from = startOf(todayDate())
        // Reading from before midnight lets an app that was already in the foreground at midnight
        // have its opening event in the list.
        val events = readEvents(context, from - LOOK_BACK_MS, now) ?: return UsageSummary(emptyMap(), null)
        return Limits.computeUsage(events, from, now)
    }

    // The raw event stream.
    //
    // Null means the provider returned null, which is kept separate from an
    // empty list: emptiness means the span held no use.
    private fun readEvents(context: Context, from: Long, to: Long): List<UsageEvent>? {
        val raw = context.getSystemService(UsageStatsManager::class.java).queryEvents(from, to)
            ?: return null
        val events = ArrayList<UsageEvent>()
        // One Event object is reused and refilled by getNextEvent(), so its fields are copied into
        // a new UsageEvent on each pass.
        val e = UsageEvents.Event()
        while (raw.hasNextEvent()) {
            raw.getNextEvent(e)
            // Screen-off and shutdown both close the running foreground span.
            val kind = when (e.eventType) {
                UsageEvents.Event.ACTIVITY_RESUMED -> UsageEvent.Kind.RESUMED
                UsageEvents.Event.ACTIVITY_PAUSED -> UsageEvent.Kind.PAUSED
                UsageEvents.Event.SCREEN_NON_INTERACTIVE,
                UsageEvents.Event.DEVICE_SHUTDOWN -> UsageEvent.Kind.SCREEN_OFF
                else -> continue
            }
            // A missing package name becomes the empty string, which notCounted() always excludes.
            events.add(UsageEvent(e.packageName ?: "", kind, e.timeStamp))
        }
        return events
    }

    // The packages that are never counted: the home apps, this app, the system,
    // and the empty name used for events without a package.
    fun notCounted(context: Context): Set<String> {
        notCounted?.let { return it }
        // Every activity that answers the home intent counts as a launcher, so all installed home
        // apps are excluded, not only the default one.
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        val launchers = context.packageManager.queryIntentActivities(home, 0)
            .map { it.activityInfo.packageName }
        return (launchers + listOf(context.packageName, "android", "com.android.systemui", ""))
            .toSet()
            .also { notCounted = it }
    }

    fun counts(context: Context, pkg: String): Boolean = pkg !in notCounted(context)

    // Foreground time summed over the counted apps.
    fun total(context: Context, usage: Map<String, AppUsage>) =
        usage.filterKeys { counts(context, it) }.values.sumOf { it.foregroundMs }

    // The last [days] days including today, and hour boundaries over today.
    fun report(context: Context, days: Int = 7, now: Long = System.currentTimeMillis()): UsageReport {
        val zone = ZoneId.systemDefault()
        val today = todayDate()
        // With days = 7 this gives the six previous days, today and tomorrow; tomorrow's start
        // closes today's span and is dropped from the dates passed on.
        val dates = (days - 1 downTo 0).map { today.minusDays(it.toLong()) } + today.plusDays(1)
        val starts = dates.map { startOf(it) }
        // Gives 25 boundaries for 24 hourly buckets; the hours are exact, so on a daylight-saving
        // day the last boundary is not the next midnight.
        val hourStarts = today.atStartOfDay(zone).let { start ->
            (0..24).map { start.plusHours(it.toLong()).toInstant().toEpochMilli() }
        }
        val events = if (ForegroundGuard.hasUsageAccess(context))
            // The scan starts [LOOK_BACK_MS] before the oldest day so spans open at that midnight
            // are seen; without access it gets no events and an empty interval list.
            readEvents(context, starts.first() - LOOK_BACK_MS, now) else null
        val intervals = UsageMath.intervals(events.orEmpty(), now)
        // The last argument gives each date a stored total from its saved day file, filtered to
        // counted apps.
        return UsageMath.report(
            intervals,
            dates.dropLast(1).map(LocalDate::toString),
            starts, hourStarts,
            { counts(context, it) },
            { date -> total(context, load(context, date).usage) })
    }

    // --- the check: limits and warnings ---

    fun check(context: Context, reason: String): Long = synchronized(checkLock) {
        // Returns the milliseconds until the next check should run.
        val config = ConfigStore.get(context)
        val usage = measure(context)
        var state = day(context)
        // The stored extension is passed in so a granted bonus is reflected in each app's status.
        val apps = Limits.evaluate(usage.apps, config.dailyLimits(), state.extension)
        _status.value = apps
        val enforce = config.enforcing && !config.dryRun

        val toWarn = Limits.toWarn(apps, state.warned)
        if (toWarn.isNotEmpty()) {
            toWarn.forEach { notifyWarning(context, it) }
            // [warned] only grows during the day, so each app is notified at most once per day.
            state = state.copy(warned = state.warned + toWarn.map { it.pkg })
        }

        val reached = apps.values.filter { it.reached }.map { it.pkg }.toSet()
        // Logs only apps that reached their limit since the last saved state.
        for (pkg in reached - state.reached) {
            FocusLog.i(TAG, "limit reached", "pkg" to pkg, "enforced" to enforce)
        }
        // Saved over the day as it stands now, so a blocked-DNS count or an extension saved since
        // the read above is kept; a day that has just ended keeps this check's copy.
        state = synchronized(lock) {
            (day(context).takeIf { it.date == state.date } ?: state).copy(
                warned = state.warned,
                usage = usage.apps,
                reached = reached,
                overLimit = if (enforce) reached else emptySet(),
            ).also { save(context, it) }
        }

        // [reportedOverLimit] starts as null, so the first check always requests reconciliation,
        // even when the set is empty.
        if (state.overLimit != reportedOverLimit) {
            // Only apps that have just gone over send the user home; an app that was already
            // blocked is left to the reconciler.
            val newlyOver = state.overLimit - reportedOverLimit.orEmpty()
            reportedOverLimit = state.overLimit
            Reconciler.request(context, "screentime:$reason")
            usage.foreground?.let { current ->
                if (current in newlyOver) {
                    FocusLog.i(TAG, "foreground app out of time", "pkg" to current)
                    ForegroundGuard.goHome(context)
                }
            }
        }
        val current = usage.foreground?.let { apps[it] }
        if (current != null && !current.reached) {
            // Wakes just after the foreground app runs out: with 7 s remaining, the next check
            // comes in min(20 000, 8 000) = 8 000 ms.
            minOf(POLL_MS, current.remainingMs + 1_000L)
        } else {
            POLL_MS
        }
    }

    fun startMonitor(scope: CoroutineScope, context: Context): Job = scope.launch {
        // The loop outlives any screen, so it keeps the application context rather than the
        // caller's.
        val app = context.applicationContext
        val power = app.getSystemService(PowerManager::class.java)
        // Old day files are pruned once, each time the monitor starts.
        cleanup(app)
        FocusLog.i(TAG, "monitor started")
        while (isActive) {
            val delayMs = if (power.isInteractive) {
                try {
                    check(app, "poll")
                } catch (e: Exception) {
                    FocusLog.e(TAG, "check failed", e)
                    POLL_MS
                }
            } else {
                // Screen off: only re-check when the stored over-limit set no longer
                // matches the last reported one, e.g. after the day has changed.
                val state = day(app)
                // Cheap when nothing changed: it only reads the cached or stored day, and runs a
                // full check only when the sets differ.
                try {
                    if (state.overLimit != reportedOverLimit) check(app, "new-day")
                } catch (e: Exception) {
                    FocusLog.e(TAG, "check failed", e)
                }
                60_000L
            }
            // Never poll more often than once a second.
            delay(delayMs.coerceAtLeast(1_000L))
        }
    }

    // --- bonus extension ---

    fun grantExtension(context: Context, pkg: String): ExtensionCheck {
        val config = ConfigStore.get(context)
        // Evaluated without any extension, so availability is judged against the plain daily
        // limits.
        val apps = Limits.evaluate(measure(context).apps, config.dailyLimits(), null)
        val state = day(context)
        val check = Limits.canExtend(pkg, apps, state.extension)
        if (check != ExtensionCheck.Available) {
            FocusLog.w(TAG, "extension refused", "pkg" to pkg, "why" to check.toString())
            return check
        }
        // Stores the grant time along with the package, replacing any earlier extension, on the day
        // as it stands now so a check saved meanwhile is kept.
        synchronized(lock) {
            save(context, day(context).copy(extension = Extension(pkg, System.currentTimeMillis())))
        }
        FocusLog.w(TAG, "extension granted", "pkg" to pkg, "minutes" to 5L)
        // Rechecks at once so the new extension changes the over-limit set, then reconciles before
        // returning.
        this.check(context, "extension")
        Reconciler.runBlocking(context, "extension:$pkg")
        return check
    }

    /**
     * Answers the same question as grantExtension() but saves nothing.
     */
    fun extensionCheck(context: Context, pkg: String): ExtensionCheck {
        val config = ConfigStore.get(context)
        val apps = Limits.evaluate(measure(context).apps, config.dailyLimits(), null)
        return Limits.canExtend(pkg, apps, day(context).extension)
    }

    // --- notifications & maintenance ---

    private fun notifyWarning(context: Context, s: LimitStatus) {
        val manager = context.getSystemService(NotificationManager::class.java)
        // Creating a channel that already exists leaves it as it is, so calling this on every
        // warning is harmless.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, "Screen time", NotificationManager.IMPORTANCE_DEFAULT)
        )
        val label = try {
            // Falls back to the package name when the app's info cannot be read.
            context.packageManager.getApplicationLabel(context.packageManager.getApplicationInfo(s.pkg, 0)).toString()
        } catch (e: Exception) {
            s.pkg
        }
        // Rounds up to whole minutes: 61 000 ms shows 2, 60 000 shows 1 and 0 shows 0.
        val minutesLeft = (s.remainingMs + 59_999) / 60_000
        val n = Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_focus)
            .setContentTitle("$label: $minutesLeft min left today")
            .setContentText("80 % of today's limit used.")
            .setAutoCancel(true)
            .build()
        // The notification id comes from the package, so a later notice for the same app replaces
        // the earlier one.
        manager.notify(s.pkg.hashCode(), n)
        FocusLog.i(TAG, "80% warning", "pkg" to s.pkg, "minutesLeft" to minutesLeft)
    }

    // Deletes day files whose date prefix is older than [KEEP_DAYS] days.
    internal fun cleanup(context: Context) {
        // ISO date strings sort in date order, so a plain string comparison of the name prefix
        // finds the older files, leftover .tmp files included.
        val cut = todayDate().minusDays(KEEP_DAYS).toString()
        dir(context).listFiles()
            ?.filter { it.name.take(10) < cut }
            ?.forEach { it.delete() }
    }
}
