/*
 * Keeps app-gate sessions and daily open counts in a JSON file under filesDir, cached in a
 * StateFlow that is loaded lazily on the first read. open runs Gate.check and Gate.start under one
 * lock, saves the result, arms a per-package end alarm and reconciles. end clears the session,
 * cancels that alarm, reconciles and leaves the app if it is in front. restore drops expired
 * sessions and re-arms alarms for the live ones. Every write goes through save, which replaces the
 * file and then the cached value.
 */
package com.gardatix.gateway

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import com.gardatix.FocusLog
import com.gardatix.config.ConfigStore
import com.gardatix.config.GateSettings
import com.gardatix.config.configJson
import com.gardatix.launcher.ForegroundGuard
import com.gardatix.launcher.Reconciler
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The gateway manager: owns gateway.json and the per-session end alarms. */
object Gateway {
    private const val TAG = "gateway"

    /**
     * Guards the cached value and the file writes; synchronized is reentrant, so open can call
     * save while it already holds the lock.
     */
    private val lock = Any()
    /**
     * Null means nothing has been loaded yet; state fills it on the first read.
     */
    private val _state = MutableStateFlow<GatewayState?>(null)

    /** The live view of the gateway (null until the first [state] call). */
    fun observe(context: Context): StateFlow<GatewayState?> {
        // Loads first, so collectors get the stored state rather than the initial null.
        state(context)
        return _state
    }

    fun state(context: Context): GatewayState =
        synchronized(lock) {
            // Only the first call reads disk; later calls return the cache, so the file is never
            // re-read while the process lives.
            _state.value ?: load(context).also { _state.value = it }
        }

    private fun file(context: Context) = File(context.filesDir, "gateway.json")

    private fun load(context: Context): GatewayState =
        try {
            val file = file(context)
            if (file.exists()) {
                configJson.decodeFromString(GatewayState.serializer(), file.readText())
            } else {
                GatewayState()
            }
        } catch (e: Exception) {
            FocusLog.e(TAG, "gateway state unreadable", e)
            GatewayState()
        }

    private fun save(context: Context, value: GatewayState) = synchronized(lock) {
        // Writes to a temporary file and then renames it over gateway.json, so an interrupted
        // write leaves the previous file in place.
        val tmp = File(context.filesDir, "gateway.json.tmp")
        tmp.writeText(configJson.encodeToString(GatewayState.serializer(), value))
        tmp.renameTo(file(context))
        // The cache is updated only after the file, so observers never see a state that was not
        // written.
        _state.value = value
    }

    /**
     * ISO local date such as 2024-05-01 in the device zone; it is compared with opensDay.
     */
    private fun today(): String = LocalDate.now().toString()

    /** Active sessions right now (expired ones are swept by [restore]). */
    fun activeSessions(context: Context, now: Long = System.currentTimeMillis()): Set<String> =
        state(context).active(now).keys

    fun isActive(context: Context, pkg: String, now: Long = System.currentTimeMillis()): Boolean =
        pkg in state(context).active(now)

    fun check(context: Context, pkg: String): GateCheck {
        val config = ConfigStore.get(context)
        // Apps without their own gate settings fall back to the GateSettings defaults.
        val gate = config.apps[pkg]?.gate ?: GateSettings()
        return Gate.check(state(context), pkg, gate, today(), System.currentTimeMillis())
    }

    /**
     * The open path: re-check, start the session if one is available, arm its end alarm
     * and reconcile.
     */
    fun open(context: Context, pkg: String): GateCheck {
        val config = ConfigStore.get(context)
        val gate = config.apps[pkg]?.gate ?: GateSettings()
        val now = System.currentTimeMillis()
        val verdict: GateCheck
        // The check and the start share one lock, so two concurrent opens cannot both pass the
        // same check and both consume an open.
        synchronized(lock) {
            val current = state(context)
            verdict = Gate.check(current, pkg, gate, today(), now)
            if (verdict is GateCheck.Available) {
                val next = Gate.start(current, pkg, gate, today(), now)
                save(context, next)
                FocusLog.i(
                    TAG,
                    "session started",
                    "pkg" to pkg,
                    "minutes" to gate.maxSessionMinutes,
                    "opensToday" to next.opensOn(today(), pkg),
                    "max" to gate.maxOpensPerDay,
                )
            }
        }
        // SessionOpen also re-arms the alarm and reconciles, so opening an app with a running
        // session repeats that work without starting a new session.
        if (verdict is GateCheck.Available || verdict is GateCheck.SessionOpen) {
            val session = state(context).active(now)[pkg]
            if (session != null) {
                scheduleEnd(context, pkg, session.endsAt)
                Reconciler.runBlocking(context, "gateway-open:$pkg")
            }
        } else if (verdict is GateCheck.NoOpensLeft) {
            FocusLog.w(TAG, "no opens left", "pkg" to pkg)
        }
        return verdict
    }

    /** End a session: clear it, cancel its alarm and reconcile. */
    fun end(context: Context, pkg: String, reason: String) {
        synchronized(lock) {
            val current = state(context)
            // The file is rewritten only if a session exists; the alarm cancel and reconcile below
            // still run on every call.
            if (pkg in current.sessions) save(context, Gate.end(current, pkg))
        }
        cancelEnd(context, pkg)
        FocusLog.i(TAG, "session ended", "pkg" to pkg, "reason" to reason)
        Reconciler.runBlocking(context, "gateway-end:$pkg")
        // Leave the app if it is still in front.
        if (ForegroundGuard.currentForeground == pkg) ForegroundGuard.goHome(context)
    }

    /**
     * Restore: drop expired sessions and re-arm alarms for live ones, under the lock that open and
     * end take, so a session started meanwhile is not saved over.
     */
    fun restore(context: Context) = synchronized(lock) {
        val now = System.currentTimeMillis()
        val current = state(context)
        // With a session ending at 100, another ending at 300 and now = 200, expired holds only
        // the first package.
        val expired = current.sessions.keys - current.active(now).keys
        if (expired.isNotEmpty()) {
            save(context, Gate.expire(current, now))
            FocusLog.i(TAG, "expired sessions dropped", "pkgs" to expired.joinToString(","))
        }
        for ((pkg, session) in current.active(now)) scheduleEnd(context, pkg, session.endsAt)
    }

    /**
     * Each package's data URI makes its intent distinct, so each package keeps its own alarm, and
     * cancelEnd rebuilds the same intent to match it.
     */
    private fun alarmIntent(context: Context, pkg: String): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            pkg.hashCode(),
            Intent(context, GatewayAlarmReceiver::class.java)
                .setData(Uri.parse("gateway:$pkg"))
                .putExtra("pkg", pkg),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    private fun scheduleEnd(context: Context, pkg: String, at: Long) {
        val alarms = context.getSystemService(AlarmManager::class.java)
        val intent = alarmIntent(context, pkg)
        // Exact when permitted, otherwise an inexact alarm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarms.canScheduleExactAlarms()) {
            FocusLog.w(TAG, "exact alarms not allowed, using inexact alarm", "pkg" to pkg)
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, intent)
        } else {
            alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, intent)
        }
    }

    private fun cancelEnd(context: Context, pkg: String) {
        context.getSystemService(AlarmManager::class.java).cancel(alarmIntent(context, pkg))
    }
}
