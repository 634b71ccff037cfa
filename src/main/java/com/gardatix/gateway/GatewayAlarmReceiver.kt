/*
 * Receives the end alarm for a session and, via goAsync, calls Gateway.end on a background thread
 * so that its blocking reconcile runs off the main thread.
 */
package com.gardatix.gateway

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.gardatix.FocusLog
import kotlin.concurrent.thread

/** Ends a session when its alarm fires. */
class GatewayAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast without a package extra is ignored.
        val pkg = intent.getStringExtra("pkg") ?: return
        val pending = goAsync()
        // Do the (blocking) end+reconcile off the main thread.
        thread(name = "gateway-end") {
            try {
                Gateway.end(context.applicationContext, pkg, "time up")
            } catch (e: Exception) {
                FocusLog.e("gateway", "ending session failed", e, "pkg" to pkg)
            } finally {
                // Always releases the broadcast, even if ending fails, so the system is not left
                // waiting on it.
                pending.finish()
            }
        }
    }
}
