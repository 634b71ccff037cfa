/*
 * Decides on one background thread which packages should be suspended, and applies that through
 * the device-policy manager. Callers add trigger names with request or runBlocking. drainAndRun
 * takes every pending trigger at once. runOnce then gathers the catalogue, config, NeverSuspend
 * set, Gateway sessions and over-limit packages, passes them to decide and syncs SystemGrayscale.
 * It calls setPackagesSuspended only in applied mode. Each run publishes its decisions and a
 * report through state flows and writes the report to a file, so loadSavedReport can restore it in
 * a new process.
 */
package com.gardatix.launcher

import android.app.admin.DevicePolicyManager
import android.content.Context
import com.gardatix.FocusAdminReceiver
import com.gardatix.FocusLog
import com.gardatix.config.ConfigStore
import com.gardatix.config.configJson
import com.gardatix.gateway.Gateway
import com.gardatix.screentime.ScreenTime
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Turns the config, the app catalogue, active sessions and today's screen time
 * into the set of `setPackagesSuspended` calls.
 *
 * There is exactly one place state is decided and one place it is applied. Every
 * caller calls [request] (or [runBlocking]); the work runs on a single
 * background thread.
 *
 * Several triggers landing at once become one run that sees all of them.
 */
object Reconciler {

    private const val TAG = "reconcile"

    /** One thread on purpose — reconcile runs must never interleave. */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "reconcile")
    }
    /**
     * Triggers waiting for the next run, guarded by their own monitor. Insertion order is kept and
     * a repeated name is stored once. A non-empty set means a run is already queued, which is how
     * request merges triggers.
     */
    private val pendingTriggers = LinkedHashSet<String>()

    /**
     * The packageName:suspend pairs planned by the previous run, used to log only new entries. It
     * is read and written only inside runOnce on the executor thread.
     */
    private var lastPlan: Set<String> = emptySet()

    private val _decisions = MutableStateFlow<List<Decision>>(emptyList())
    val decisions: StateFlow<List<Decision>> = _decisions

    /**
     * Null until the first run finishes or loadSavedReport reads a file.
     */
    private val _lastReport = MutableStateFlow<ReconcileReport?>(null)
    val lastReport: StateFlow<ReconcileReport?> = _lastReport

    /**
     * Asks for a reconcile without blocking. A trigger that arrives while a run
     * is already queued is merged into that run.
     */
    fun request(context: Context, trigger: String) {
        val app = context.applicationContext
        // The check and the add share one lock, so among concurrent callers only the one that
        // finds the set empty schedules a run.
        val wasIdle = synchronized(pendingTriggers) {
            val idle = pendingTriggers.isEmpty()
            pendingTriggers.add(trigger)
            idle
        }
        // If the set was not empty, a queued run has not drained it yet and will take this
        // trigger. A run that is already executing has cleared the set, so a trigger arriving then
        // schedules a fresh run.
        if (wasIdle) {
            executor.execute { drainAndRun(app) }
        }
    }

    /**
     * Runs a reconcile on [executor] and waits for its report.
     *
     * Shares [executor] with [request], so it can never race a background run.
     */
    fun runBlocking(context: Context, trigger: String): ReconcileReport {
        val app = context.applicationContext
        // The trigger is added inside the submitted task and then drained, so this run also
        // carries any triggers queued by request. get() blocks the caller until the run has
        // finished.
        return executor.submit<ReconcileReport> {
            synchronized(pendingTriggers) { pendingTriggers.add(trigger) }
            drainAndRun(app)
        }.get()
    }

    private fun drainAndRun(context: Context): ReconcileReport {
        // Copy and clear happen under the lock, so a trigger added after this point schedules its
        // own run.
        val triggers = synchronized(pendingTriggers) {
            val copy = pendingTriggers.toList()
            pendingTriggers.clear()
            copy
        }
        return try {
            runOnce(context, triggers)
        } catch (e: Exception) {
            // A failed run still yields a report, marked as an error.
            FocusLog.e(TAG, "reconcile crashed", e, "triggers" to triggers.joinToString(","))
            ReconcileReport(System.currentTimeMillis(), triggers, "error")
        }
    }

    private fun runOnce(context: Context, triggers: List<String>): ReconcileReport {
        val started = System.currentTimeMillis()
        val config = ConfigStore.get(context)
        val dpm = context.getSystemService(DevicePolicyManager::class.java)
        val admin = FocusAdminReceiver.component(context)
        val isOwner = dpm.isDeviceOwnerApp(context.packageName)

        val decisions = decide(
            ReconcileInput(
                packages = AppCatalog.load(context),
                config = config,
                neverSuspend = NeverSuspend.resolve(context),
                activeGateSessions = Gateway.activeSessions(context),
                overLimit = ScreenTime.overLimitToday(context),
            )
        )

        // Keep the system colour filter in step with the config.
        SystemGrayscale.sync(context, reason = "reconcile")

        _decisions.value = decisions

        // The first matching case wins. A non-owner with dryRun set reports not-device-owner, and
        // an owner with enforcing false reports not-activated whatever dryRun says.
        val mode = when {
            !isOwner -> "not-device-owner"
            !config.enforcing -> "not-activated"
            config.dryRun -> "dry-run"
            else -> "applied"
        }

        // Only decisions with needsChange reach the policy calls; the rest appear only in the
        // report counts.
        val toSuspend = decisions.filter { it.needsChange && it.suspend }
        val toUnsuspend = decisions.filter { it.needsChange && !it.suspend }

        // Outside "applied" mode, log only entries that changed since last time,
        // so the log shows transitions and not one line per app per run.
        val signature = (toSuspend + toUnsuspend)
            .map { "${it.packageName}:${it.suspend}" }
            .toSet()
        (toSuspend + toUnsuspend).forEach { d ->
            if (mode == "applied" || "${d.packageName}:${d.suspend}" !in lastPlan) {
                // Example in dry-run: one run plans a:true and logs it, the next plans a:true
                // again and stays silent, and a later a:false is logged because that pair is new.
                FocusLog.i(
                    TAG,
                    if (d.suspend) "suspend" else "unsuspend",
                    "pkg" to d.packageName,
                    "reason" to d.reason,
                    "mode" to mode,
                )
            }
        }

        val failed = mutableListOf<String>()
        if (mode == "applied") {
            if (toSuspend.isNotEmpty()) {
                // setPackagesSuspended returns the packages it could not change; they are
                // collected and logged, not retried. Suspending runs before unsuspending.
                failed += dpm.setPackagesSuspended(
                    admin, toSuspend.map { it.packageName }.toTypedArray(), true
                )
            }
            if (toUnsuspend.isNotEmpty()) {
                failed += dpm.setPackagesSuspended(
                    admin, toUnsuspend.map { it.packageName }.toTypedArray(), false
                )
            }
            failed.forEach { FocusLog.w(TAG, "setPackagesSuspended refused", "pkg" to it) }
        }
        // This is updated in every mode, so after leaving applied mode, pairs already planned are
        // not logged again.
        lastPlan = signature

        // counts tallies every decision by category name, not just the changed ones.
        val report = ReconcileReport(
            timeMillis = started,
            triggers = triggers,
            mode = mode,
            suspended = toSuspend.map { it.packageName },
            unsuspended = toUnsuspend.map { it.packageName },
            failed = failed,
            counts = decisions.groupingBy { it.category.name }.eachCount(),
        )
        _lastReport.value = report
        // A failed write is only logged, so the returned report does not depend on the disk.
        saveReport(context, report)

        FocusLog.i(
            TAG, "done",
            "mode" to mode,
            "triggers" to triggers.joinToString(","),
            "suspend" to toSuspend.size,
            "unsuspend" to toUnsuspend.size,
            "failed" to failed.size,
            "ms" to (System.currentTimeMillis() - started),
        )
        return report
    }

    // --- the last report, readable by a process that has just started ---
    //
    // `MutableStateFlow` only lives as long as the process, so the report is also
    // kept on disk for a fresh process to show.

    private fun reportFile(context: Context) = File(context.filesDir, "last_reconcile.json")

    private fun saveReport(context: Context, report: ReconcileReport) {
        try {
            reportFile(context).writeText(
                configJson.encodeToString(ReconcileReport.serializer(), report)
            )
        } catch (e: Exception) {
            FocusLog.e(TAG, "could not save report", e)
        }
    }

    /** Seeds `lastReport` from disk if nothing has been reported in this process yet. */
    fun loadSavedReport(context: Context) {
        // Returning early, and setting only while the value is still null, keeps a report from this
        // process, even one published during the read, from being replaced by an older one on
        // disk; an unreadable file leaves the value null.
        if (_lastReport.value != null) return
        try {
            val f = reportFile(context)
            if (f.exists()) {
                _lastReport.compareAndSet(
                    null, configJson.decodeFromString(ReconcileReport.serializer(), f.readText())
                )
            }
        } catch (e: Exception) {
            FocusLog.w(TAG, "saved report unreadable", "error" to e.message)
        }
    }

    /** The decision for one package, or null if it is not among the current decisions. */
    fun decisionFor(pkg: String): Decision? =
        _decisions.value.firstOrNull { it.packageName == pkg }
}
