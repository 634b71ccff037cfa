/*
 * Runs a blocklist refresh as background work and turns its per-list results into a WorkManager
 * outcome, retrying only when some lists were tried and none was accepted.
 */
package com.gardatix.dns

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/** Refreshes the blocklists. Retries up to three times while no list comes back fresh. */
class BlocklistWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val results = Blocklists.refresh(applicationContext)
        return when {
            results.isEmpty() -> Result.success() // nothing enabled
            results.values.any { it.startsWith("ok") } -> Result.success()
            // runAttemptCount is 0 on the first run, so failed runs 0, 1 and 2 retry and the
            // fourth finishes as success to stop retrying.
            runAttemptCount < 3 -> Result.retry()
            else -> Result.success() // every list refused
        }
    }
}
