/*
 * Answers whether GardaTix is the default home app, and builds the two ways to ask for it: the
 * HOME role request where the system offers one, and the system screen that picks the home app.
 */
package com.gardatix.launcher

import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings

/** The default-home checks and requests shared by HomeActivity and the setup wizard. */
object DefaultHome {

    /** True when the Home button resolves to this app. */
    fun isDefault(context: Context): Boolean =
        context.packageManager
            .resolveActivity(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
                PackageManager.MATCH_DEFAULT_ONLY,
            )
            ?.activityInfo?.packageName == context.packageName

    /**
     * The system dialog that asks for the HOME role, or null before Android 10 or where the role
     * is not available.
     */
    fun roleRequestIntent(context: Context): Intent? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        val roles = context.getSystemService(RoleManager::class.java) ?: return null
        if (!roles.isRoleAvailable(RoleManager.ROLE_HOME)) return null
        return roles.createRequestRoleIntent(RoleManager.ROLE_HOME)
    }

    /** The system screen for choosing the home app. */
    fun settingsIntent(context: Context): Intent = Intent(Settings.ACTION_HOME_SETTINGS)
}
