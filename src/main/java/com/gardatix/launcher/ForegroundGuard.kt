/*
 * Runs a coroutine loop that watches which app the user brings to the front and, when
 * reconciliation marks that package for suspension, suspends it through device policy and opens
 * the home screen. Each poll reads resume events from usage stats since the previous poll,
 * publishes the newest package in currentForeground and hands each new, or periodically rechecked,
 * package to check. check asks Reconciler for a decision, reconciling synchronously when none
 * exists, and ends an expired Gateway session before acting. Polling pauses while the screen is
 * off or usage access is missing.
 */
package com.gardatix.launcher

import android.app.AppOpsManager
import android.app.admin.DevicePolicyManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import com.gardatix.FocusAdminReceiver
import com.gardatix.FocusLog
import com.gardatix.config.ConfigStore
import com.gardatix.gateway.Gateway
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Polls usage events for the app in the foreground. A blocked app, or a gated
 * app whose session has expired, gets suspended and the user is sent back home.
 */
object ForegroundGuard {
    private const val TAG = "guard"

    /**
     * Written only by the polling loop and readable from other threads; null while the screen is
     * off and before any resume event has been seen.
     */
    @Volatile
    var currentForeground: String? = null
        private set

    private const val POLL_SCREEN_ON_MS = 1_000L
    private const val POLL_SCREEN_OFF_MS = 5_000L
    private const val RECHECK_MS = 5_000L

    /**
     * Checks the usage-stats app-op for this app's own uid and package; any mode other than
     * allowed, including the default mode, counts as no access.
     */
    fun hasUsageAccess(context: Context): Boolean {
        val appOps = context.getSystemService(AppOpsManager::class.java)
        @Suppress("DEPRECATION")
        return appOps.unsafeCheckOpNoThrow(
            AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(),
            context.packageName,
        ) == AppOpsManager.MODE_ALLOWED
    }

    fun start(scope: CoroutineScope, context: Context): Job = scope.launch {
        val appContext = context.applicationContext
        val usm = appContext.getSystemService(UsageStatsManager::class.java)
        val power = appContext.getSystemService(PowerManager::class.java)
        var lastQueryMs = System.currentTimeMillis()
        var lastForeground: String? = null
        var lastCheckMs = 0L
        var warnedNoUsageAccess = false
        FocusLog.i(TAG, "started")
        while (isActive) {
            if (!power.isInteractive) {
                // Screen off: nothing is in the foreground, poll slowly. The app seen after wake
                // counts as new, so it is published and checked again.
                currentForeground = null
                lastForeground = null
                delay(POLL_SCREEN_OFF_MS)
                // Restarting the window at wake time means the first query after the screen comes
                // back looks back only 2 s, ignoring events from the screen-off period.
                lastQueryMs = System.currentTimeMillis()
                continue
            }
            if (!hasUsageAccess(appContext)) {
                if (!warnedNoUsageAccess) {
                    FocusLog.w(TAG, "no usage access: guard inactive")
                    warnedNoUsageAccess = true
                }
                // lastQueryMs is not advanced here, so once access is granted the first query
                // covers the whole gap since the last successful poll.
                delay(POLL_SCREEN_OFF_MS)
                continue
            }
            warnedNoUsageAccess = false
            val now = System.currentTimeMillis()
            val latest = latestResumed(usm, lastQueryMs, now)
            when {
                // Only a change of package triggers an immediate check; the same package seen
                // again in the 2 s overlap falls through to the recheck branch.
                latest != null && latest != lastForeground -> {
                    lastForeground = latest
                    currentForeground = latest
                    lastCheckMs = now
                    check(appContext, latest)
                }
                // Foreground hasn't changed; re-check it periodically so an
                // expiring gated session is still caught.
                lastForeground != null && now - lastCheckMs >= RECHECK_MS -> {
                    lastCheckMs = now
                    check(appContext, lastForeground)
                }
            }
            lastQueryMs = now
            delay(POLL_SCREEN_ON_MS)
        }
    }

    /**
     * Returns the package of the last ACTIVITY_RESUMED event in the window, or null when there is
     * none or the query returns null; one Event object is reused for every read.
     */
    private fun latestResumed(usm: UsageStatsManager, from: Long, to: Long): String? {
        // 2 s of backwards overlap so a resume straddling two polls is seen
        // (dedup happens in the caller).
        val usageEvents = usm.queryEvents(from - 2_000, to) ?: return null
        var latest: String? = null
        val event = UsageEvents.Event()
        while (usageEvents.hasNextEvent()) {
            usageEvents.getNextEvent(event)
            if (event.eventType == UsageEvents.Event.ACTIVITY_RESUMED) {
                latest = event.packageName
            }
        }
        return latest
    }

    private fun check(context: Context, pkg: String) {
        // The guard's own package is never checked or suspended.
        if (pkg == context.packageName) return
        val config = ConfigStore.get(context)
        if (!config.enforcing || config.dryRun) return
        var decision = Reconciler.decisionFor(pkg)
        if (decision == null) {
            // No decision known yet: reconcile once synchronously before
            // deciding to block.
            Reconciler.runBlocking(context, "guard:$pkg")
            // If reconciliation still yields no decision, the app is left running.
            decision = Reconciler.decisionFor(pkg) ?: return
        }
        // A gated decision that does not suspend means the app is allowed only during a session,
        // so only then is the session state consulted.
        if (decision.category == Category.GATED && !decision.suspend) {
            // A gated app open without an active session: end the session
            // and re-read the decision.
            if (!Gateway.isActive(context, pkg)) {
                FocusLog.w(TAG, "gated app open without session", "pkg" to pkg)
                Gateway.end(context, pkg, "expired (guard)")
                decision = Reconciler.decisionFor(pkg) ?: return
            }
        }
        if (decision.suspend) {
            FocusLog.w(TAG, "blocked app in foreground", "pkg" to pkg, "reason" to decision.reason)
            try {
                val dpm = context.getSystemService(DevicePolicyManager::class.java)
                // setPackagesSuspended returns the packages it could not suspend, so a non-empty
                // result means this package stayed usable.
                val failed = dpm.setPackagesSuspended(
                    FocusAdminReceiver.component(context), arrayOf(pkg), true,
                )
                if (failed.isNotEmpty()) FocusLog.w(TAG, "could not suspend", "pkg" to pkg)
            } catch (e: Exception) {
                FocusLog.e(TAG, "suspend failed", e, "pkg" to pkg)
            }
            // Home is opened and a reconcile is requested even if suspension failed or threw.
            goHome(context)
            Reconciler.request(context, "guard:$pkg")
        }
    }

    /**
     * Callers here pass the application context, which has no activity task, so
     * FLAG_ACTIVITY_NEW_TASK is required for startActivity.
     */
    fun goHome(context: Context) {
        val home = Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_HOME)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(home)
        } catch (e: Exception) {
            FocusLog.e(TAG, "could not return home", e)
        }
    }
}
