/*
 * Robolectric helpers shared by the launcher and screen time tests. installApp registers a package
 * with a label and a launcher activity. makeOwner makes the admin receiver the device owner, so
 * tests can suspend packages through DevicePolicyManager.
 */
package com.gardatix.launcher

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.app.admin.DevicePolicyManager
import com.gardatix.FocusAdminReceiver
import org.robolectric.Shadows.shadowOf

/** Installs [pkg] labelled [label] with a launcher activity. */
internal fun installApp(context: Context, pkg: String, label: String) {
    val pm = shadowOf(context.packageManager)
    pm.installPackage(PackageInfo().apply {
        packageName = pkg
        // The label comes from nonLocalizedLabel, so no string resources are needed.
        applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
    })
    val main = ComponentName(pkg, "$pkg.Main")
    pm.addActivityIfNotPresent(main)
    // The MAIN and LAUNCHER filter makes the activity appear in launcher queries for the package.
    pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
}

internal fun makeOwner(context: Context) =
    shadowOf(context.getSystemService(DevicePolicyManager::class.java)).setDeviceOwner(FocusAdminReceiver.component(context))
