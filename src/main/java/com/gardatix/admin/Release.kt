/*
 * Undoes the app's device controls as a fixed sequence of named steps, each run through the local
 * step helper so that an exception is logged and its name added to the returned list instead of
 * stopping the run. The config flags, background work and VPN service are dropped for every
 * caller. The remaining steps run only when the app is device owner, because each one needs
 * DevicePolicyManager admin rights. Removing ownership comes last because every earlier admin call
 * depends on it.
 */
package com.gardatix.admin

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.os.Bundle
import androidx.work.WorkManager
import com.gardatix.FocusAdminReceiver
import com.gardatix.FocusLog
import com.gardatix.browser.ChromePolicies
import com.gardatix.config.ConfigStore
import com.gardatix.dns.FilterVpnService
import com.gardatix.launcher.SystemGrayscale

/**
 * Return the device to normal.
 *
 * Every step runs independently and its failure is recorded. We keep going
 * and surface what went wrong.
 */
object Release {

    private const val TAG = "release"

    /** Returns the list of steps that failed (empty = clean release). */
    fun run(context: Context): List<String> {
        val failures = mutableListOf<String>()
        FocusLog.w(TAG, "releasing device")

        // Catches Exception, not Throwable, so Errors still escape. A failing step records only
        // its name; the cause goes to the log.
        fun step(name: String, block: () -> Unit) {
            try {
                block()
                FocusLog.i(TAG, "step ok", "step" to name)
            } catch (e: Exception) {
                failures += name
                FocusLog.e(TAG, "step failed", e, "step" to name)
            }
        }

        // 1. Stop enforcing first.
        step("mark released") {
            // Setting released makes Startup.onSystemEvent and scheduleWork return early, so a
            // later event does not re-apply anything.
            ConfigStore.update(context, TAG) { it.copy(released = true) }
            SystemGrayscale.sync(context, TAG)
        }
        step("cancel workers") {
            WorkManager.getInstance(context).cancelAllWork()
        }
        step("stop service") { FilterVpnService.stop(context) }

        val dpm = context.getSystemService(DevicePolicyManager::class.java)
        val admin = FocusAdminReceiver.component(context)

        if (!dpm.isDeviceOwnerApp(context.packageName)) {
            FocusLog.w(TAG, "not device owner: nothing else to undo")
            // The admin-only steps are skipped here, not counted as failures, so a non-owner
            // release can return an empty list.
            return failures
        }

        // 2. Unsuspend every installed app, in batches of 100.
        step("unsuspend all apps") {
            val all = context.packageManager.getInstalledApplications(0).map { it.packageName }
            // 250 packages give three calls of 100, 100 and 50. Each call returns the packages it
            // could not change, and these are flattened into one list.
            val stillSuspended = all.chunked(100).flatMap { batch ->
                dpm.setPackagesSuspended(admin, batch.toTypedArray(), false).toList()
            }
            // Unsuspend leftovers are only logged. The step itself still counts as succeeded.
            if (stillSuspended.isNotEmpty()) {
                FocusLog.w(TAG, "could not unsuspend", "pkgs" to stillSuspended.joinToString(","))
            }
        }

        step("clear user restrictions") {
            Policies.RESTRICTIONS.forEach { dpm.clearUserRestriction(admin, it) }
        }
        step("release automatic time") { Policies.forceAutoTime(dpm, admin, false) }
        step("clear persistent home") {
            dpm.clearPackagePersistentPreferredActivities(admin, context.packageName)
        }
        step("remove always-on VPN") {
            // A null package with lockdown false removes the always-on VPN setting.
            dpm.setAlwaysOnVpnPackage(admin, null, false)
        }
        step("clear Chrome policies") {
            // An empty Bundle wipes every Chrome policy, matching what ChromePolicies.apply writes
            // when not enforcing.
            dpm.setApplicationRestrictions(admin, ChromePolicies.CHROME, Bundle())
        }
        // Must be last: once we drop device-owner we cannot do any of the above.
        step("remove device owner") { dpm.clearDeviceOwnerApp(context.packageName) }

        FocusLog.w(TAG, "release finished", "failures" to failures.joinToString(","))
        return failures
    }
}
