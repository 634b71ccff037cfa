/*
 * Applies device-owner policies in a fixed order. Each call runs through step, so a failing call
 * is logged and the remaining ones still run. The pass is skipped entirely unless the app is
 * device owner and the stored config is not released. After the policy calls, apply reads back the
 * resolved HOME app, battery optimisation and usage access, and only logs warnings about them.
 * RESTRICTIONS is shared: apply clears every entry and activeRestrictions reports which are still
 * set.
 */
package com.gardatix.admin

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import android.os.UserManager
import com.gardatix.FocusAdminReceiver
import com.gardatix.FocusLog
import com.gardatix.browser.ChromePolicies
import com.gardatix.config.ConfigStore
import com.gardatix.launcher.ForegroundGuard
import com.gardatix.launcher.HomeActivity

/**
 * Device-owner hardening.
 */
object Policies {
    private const val TAG = "policies"

    /**
     * User restrictions that [apply] clears on every pass and that
     * [activeRestrictions] reports on.
     */
    val RESTRICTIONS = listOf(
        UserManager.DISALLOW_FACTORY_RESET,
        UserManager.DISALLOW_SAFE_BOOT,
        UserManager.DISALLOW_DEBUGGING_FEATURES,
        UserManager.DISALLOW_CONFIG_VPN,
        UserManager.DISALLOW_CONFIG_PRIVATE_DNS,
        UserManager.DISALLOW_CONFIG_DATE_TIME,
        UserManager.DISALLOW_ADD_USER,
        UserManager.DISALLOW_APPS_CONTROL,
    )

    /**
     * Asks DevicePolicyManager whether this app's own package is device owner; apply uses this as
     * its first gate.
     */
    fun isDeviceOwner(context: Context): Boolean =
        context.getSystemService(DevicePolicyManager::class.java).isDeviceOwnerApp(context.packageName)

    /**
     * Apply the device-owner policies. Skipped when the app is not device
     * owner or the device has been released; each step fails independently.
     */
    fun apply(context: Context, reason: String) {
        // The owner check runs before the config is loaded, so a non-owner returns without reading
        // ConfigStore; both early returns log the caller's reason.
        if (!isDeviceOwner(context)) {
            FocusLog.w(TAG, "not device owner, skipping", "reason" to reason)
            return
        }
        val config = ConfigStore.get(context)
        // A released device stops here, before any DevicePolicyManager call is made.
        if (config.released) {
            FocusLog.w(TAG, "device released, skipping", "reason" to reason)
            return
        }
        val dpm = context.getSystemService(DevicePolicyManager::class.java)
        val admin = FocusAdminReceiver.component(context)

        FocusLog.i(TAG, "applying", "reason" to reason, "restrictive" to false, "flavor" to "dev")

        step("support message") {
            dpm.setShortSupportMessage(admin, "Blocked by GardaTix.")
        }
        step("persistent home") {
            // Makes HomeActivity the persistent handler for MAIN intents with the HOME and DEFAULT
            // categories; the readback below checks whether HOME actually resolves to this
            // package.
            dpm.addPersistentPreferredActivity(
                admin,
                IntentFilter(Intent.ACTION_MAIN).apply {
                    addCategory(Intent.CATEGORY_HOME)
                    addCategory(Intent.CATEGORY_DEFAULT)
                },
                ComponentName(context, HomeActivity::class.java)
            )
        }
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older releases skip this
        // step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            step("notification permission") {
                dpm.setPermissionGrantState(admin, context.packageName,
                    android.Manifest.permission.POST_NOTIFICATIONS,
                    DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED)
            }
        }
        step("sms permission") {
            dpm.setPermissionGrantState(admin, context.packageName,
                android.Manifest.permission.SEND_SMS,
                DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            step("notification permission") {
                dpm.setPermissionGrantState(admin, context.packageName,
                    android.Manifest.permission.POST_NOTIFICATIONS,
                    DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED)
            }
        }

        // All clears share one step, so if one clearUserRestriction call throws, the later entries
        // in RESTRICTIONS are not cleared on this pass.
        step("clear user restrictions") {
            RESTRICTIONS.forEach { dpm.clearUserRestriction(admin, it) }
        }

        // Remove GardaTix's own always-on VPN registration if present.
        step("always-on VPN") {
            val pkg = context.packageName
            // The always-on VPN is removed only when it names this app; another package's
            // registration is left in place. The log then reads the package back and records the
            // config's lockdown flag.
            if (dpm.getAlwaysOnVpnPackage(admin) == pkg) {
                dpm.setAlwaysOnVpnPackage(admin, null, false)
            }
            FocusLog.i(
                TAG, "always-on VPN",
                "package" to dpm.getAlwaysOnVpnPackage(admin),
                "lockdown" to config.dns.lockdown
            )
        }
        step("chrome policies") { ChromePolicies.apply(context, reason) }

        // Readback: warn when HOME resolves to something other than GardaTix.
        val home = resolvedHome(context)
        // A null result, meaning nothing resolved, also differs from the package name and so
        // triggers the warning.
        if (home != context.packageName) {
            FocusLog.w(TAG, "HOME does not resolve to GardaTix", "resolved" to home)
        }
        if (!isIgnoringBatteryOptimizations(context)) {
            FocusLog.w(TAG, "battery optimisation still active for GardaTix")
        }
        if (!ForegroundGuard.hasUsageAccess(context)) {
            FocusLog.w(TAG, "usage access not granted")
        }

        FocusLog.i(TAG, "applied", "home" to home)
    }

    /**
     * On API 30+ only switches auto-time on when [on] is true; on older
     * releases sets whether auto-time is required.
     */
    fun forceAutoTime(dpm: DevicePolicyManager, admin: ComponentName, on: Boolean) {
        // Example: on API 30 with on=false nothing is called, so auto-time keeps whatever state it
        // had; on API 29 the same call sets the requirement to false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (on) dpm.setAutoTimeEnabled(admin, true)
        } else {
            dpm.setAutoTimeRequired(admin, on)
        }
    }

    /**
     * Returns the package of the default HOME activity, or null when no activity resolves.
     */
    fun resolvedHome(context: Context): String? = context.packageManager
        .resolveActivity(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), PackageManager.MATCH_DEFAULT_ONLY
        )?.activityInfo?.packageName

    fun isIgnoringBatteryOptimizations(context: Context): Boolean =
        context.getSystemService(PowerManager::class.java)
            .isIgnoringBatteryOptimizations(context.packageName)

    /**
     * The result keeps the order of RESTRICTIONS and holds only the entries currently in force for
     * this user.
     */
    fun activeRestrictions(context: Context): List<String> {
        val userManager = context.getSystemService(UserManager::class.java)
        return RESTRICTIONS.filter { userManager.hasUserRestriction(it) }
    }

    /**
     * Catches Exception only, so Errors still propagate; each failure is logged with the step's
     * name.
     */
    private inline fun step(name: String, block: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            FocusLog.e(TAG, "step failed", e, "step" to name)
        }
    }
}
