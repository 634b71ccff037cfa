/*
 * Runs the policy pass with reason "periodic" and always reports success, so a skipped pass or a
 * failed step never causes WorkManager to retry.
 */
package com.gardatix.admin

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/** Re-applies device policies as background work. */
class PolicyWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        Policies.apply(applicationContext, "periodic")
        return Result.success()
    }
}
