/*
 * Reapplies all enforcement in a fixed order when a system event arrives: policies, gateway,
 * filtering VPN, launcher reconcile, then periodic work. Both entry points first check the
 * config's released flag, so once Release has marked the device released, nothing is started or
 * rescheduled.
 */
package com.gardatix.admin

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.gardatix.FocusLog
import com.gardatix.config.ConfigStore
import com.gardatix.dns.Blocklists
import com.gardatix.dns.FilterVpnService
import com.gardatix.gateway.Gateway
import com.gardatix.launcher.Reconciler
import java.util.concurrent.TimeUnit

/**
 * The single entry point for "apply everything" on a system event.
 */
object Startup {

    fun onSystemEvent(context: Context, reason: String) {
        // Every later call receives the application context rather than the caller's context.
        val app = context.applicationContext

        if (ConfigStore.get(app).released) {
            FocusLog.i("startup", "released device, nothing to start", "reason" to reason)
            return
        }

        // Policies first.
        Policies.apply(app, reason)
        Gateway.restore(app)
        FilterVpnService.start(app)
        Reconciler.request(app, reason)
        scheduleWork(app)
    }

    /** Idempotent: ExistingPeriodicWorkPolicy KEEP means re-calling is a no-op. */
    fun scheduleWork(context: Context) {
        // The check is repeated because scheduleWork is public and can be called without going
        // through onSystemEvent.
        if (ConfigStore.get(context).released) return
        val wm = WorkManager.getInstance(context)
        // With unique names and KEEP, repeated events leave an existing schedule and its timer
        // untouched. Fifteen minutes is the shortest interval WorkManager allows for periodic
        // work.
        wm.enqueueUniquePeriodicWork(
            "reconcile",
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(ReconcileWorker::class.java, 15, TimeUnit.MINUTES).build(),
        )
        wm.enqueueUniquePeriodicWork(
            "policies",
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(PolicyWorker::class.java, 4, TimeUnit.HOURS).build(),
        )
        Blocklists.schedule(context)
    }
}
