/*
 * The long-lived foreground VpnService behind the website filter. On its first start command it
 * shows its notification and launches, in one scope that lives as long as the service, the
 * foreground guard, the screen-time monitor, a periodic DnsFilter flush and a watch on the dns
 * settings. Each value of the dns settings (the current one first) reloads the rules and the saved
 * recent list and rebuilds the DnsTunnel, which runs only while the filter is enabled and VPN
 * consent is given; the outcome goes to DnsFilter.setState. onDestroy cancels the scope, stops the
 * tunnel and flushes once more.
 */
package com.gardatix.dns

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.VpnService
import com.gardatix.R
import com.gardatix.config.ConfigStore
import com.gardatix.config.DnsSettings
import com.gardatix.launcher.ForegroundGuard
import com.gardatix.screentime.ScreenTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Runs the DNS tunnel, the foreground guard and the screen-time monitor. */
class FilterVpnService : VpnService() {

    /** Lives from the first start command until onDestroy. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var started = false

    /** Guarded by this service's monitor: written by [apply] and by onDestroy. */
    private var tunnel: DnsTunnel? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(NOTIFICATION_ID, notification())
        // Repeated start commands (every caller just asks it to run) only refresh the notification.
        if (!started) {
            started = true
            ForegroundGuard.start(scope, this)
            ScreenTime.startMonitor(scope, this)
            // The state flow hands over the current config first, so this also does the start-up
            // load; other config edits leave the dns part equal and are skipped.
            scope.launch {
                ConfigStore.observe(this@FilterVpnService).filterNotNull().map { it.dns }
                    .distinctUntilChanged().collect { apply(it) }
            }
            scope.launch {
                while (isActive) {
                    delay(FLUSH_MS)
                    DnsFilter.flush(this@FilterVpnService)
                }
            }
        }
        return START_STICKY
    }

    /** Reloads the rules and rebuilds the tunnel for [dns]. */
    @Synchronized
    private fun apply(dns: DnsSettings) {
        // A value that arrives after onDestroy cancelled the scope starts nothing.
        if (!scope.isActive) return
        DnsFilter.reload(this, "dns settings")
        DnsFilter.loadRecent(this)
        tunnel?.stop()
        tunnel = null
        val state = when {
            !dns.enabled -> "disabled"
            prepare(this) != null -> "no VPN permission"
            else -> {
                val t = DnsTunnel(this, dns)
                t.start()?.let { "error: $it" } ?: "running".also { tunnel = t }
            }
        }
        DnsFilter.setState(state)
    }

    override fun onDestroy() {
        scope.cancel()
        synchronized(this) {
            tunnel?.stop()
            tunnel = null
        }
        DnsFilter.flush(this)
        DnsFilter.setState("stopped")
        super.onDestroy()
    }

    private fun notification(): Notification {
        val manager = getSystemService(NotificationManager::class.java)
        // Creating a channel that already exists leaves it as it is.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, "Website filter", NotificationManager.IMPORTANCE_LOW)
        )
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_focus)
            .setContentTitle("Website filter is running")
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val CHANNEL = "filter"
        private const val NOTIFICATION_ID = 1
        private const val FLUSH_MS = 30_000L

        /** Starts the service, or hands a running one another start command. */
        fun start(context: Context) {
            context.startForegroundService(Intent(context, FilterVpnService::class.java))
        }

        /** Stops the service, which takes the tunnel down. */
        fun stop(context: Context) {
            context.stopService(Intent(context, FilterVpnService::class.java))
        }
    }
}
