/*
 * Reads the installed packages from the PackageManager as PackageFacts for the reconciler: label,
 * whether they have a launcher activity or a home activity, whether they are system apps and
 * whether they are suspended now (as Device Owner, as the device-policy manager reports it). Also
 * hands out a package's own launch intent.
 */
package com.gardatix.launcher

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import com.gardatix.FocusAdminReceiver

/** The installed apps, as the PackageManager sees them at the moment of the call. */
object AppCatalog {

    /** Every installed package, one [PackageFacts] each. */
    fun load(context: Context): List<PackageFacts> {
        val pm = context.packageManager
        // Packages answering a MAIN intent in the given category, looked up once per call.
        fun answering(category: String): Set<String> =
            pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(category), 0)
                .map { it.activityInfo.packageName }
                .toSet()
        val launchable = answering(Intent.CATEGORY_LAUNCHER)
        val homes = answering(Intent.CATEGORY_HOME)
        // setPackagesSuspended keeps its state in the device-policy manager, so an owner reads it
        // back there; a package that is gone meanwhile counts as not suspended.
        val dpm = context.getSystemService(DevicePolicyManager::class.java)
        val admin = FocusAdminReceiver.component(context).takeIf { dpm.isDeviceOwnerApp(context.packageName) }
        return pm.getInstalledApplications(0).map { info ->
            PackageFacts(
                packageName = info.packageName,
                label = info.loadLabel(pm).toString(),
                hasLauncherActivity = info.packageName in launchable,
                isHomeApp = info.packageName in homes,
                isSystemApp = (info.flags and ApplicationInfo.FLAG_SYSTEM) != 0,
                currentlySuspended = if (admin == null) (info.flags and ApplicationInfo.FLAG_SUSPENDED) != 0
                    else try {
                        dpm.isPackageSuspended(admin, info.packageName)
                    } catch (e: PackageManager.NameNotFoundException) {
                        false
                    },
            )
        }
    }

    /** The intent that starts [pkg] from a launcher, or null if it has none. */
    fun launchIntent(context: Context, pkg: String): Intent? =
        context.packageManager.getLaunchIntentForPackage(pkg)
}
