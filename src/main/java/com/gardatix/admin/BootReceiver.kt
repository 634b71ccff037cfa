/*
 * Turns boot and package-replaced broadcasts into a reason, logs it, and runs Startup on a worker
 * thread.
 */
package com.gardatix.admin

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.gardatix.FocusLog
import kotlin.concurrent.thread

/**
 * On boot and after an app update, hands the work to [Startup] on a background thread.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(
        context: Context,
        intent: Intent,
    ) {
        val reason =
            when (intent.action) {
                // Only these two actions continue; any other action returns before logging or
                // starting a thread.
                Intent.ACTION_BOOT_COMPLETED -> "boot"
                Intent.ACTION_MY_PACKAGE_REPLACED -> "app-updated"
                else -> return
            }
        FocusLog.i("startup", "system event", "reason" to reason)

        // Keeps the broadcast alive until the startup thread has finished.
        val pending = goAsync()
        thread(name = "startup") {
            try {
                Startup.onSystemEvent(context, reason)
            } catch (e: Exception) {
                // Errors are logged and not rethrown, so a failed startup does not crash the
                // process.
                FocusLog.e("startup", "startup failed", e, "reason" to reason)
            } finally {
                // Runs after both success and failure, so the held broadcast is always released.
                pending.finish()
            }
        }
    }
}
