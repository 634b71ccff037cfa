/*
 * Starts the filter VPN service and then runs a blocking reconcile pass with reason "periodic",
 * both on the application context. It reports success whenever both calls return without throwing.
 */
package com.gardatix.admin

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.gardatix.dns.FilterVpnService
import com.gardatix.launcher.Reconciler

/** Starts the filter VPN and runs a reconcile pass as background work. */
class ReconcileWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        FilterVpnService.start(applicationContext)
        Reconciler.runBlocking(applicationContext, "periodic")
        return Result.success()
    }
}
