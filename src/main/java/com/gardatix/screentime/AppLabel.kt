/*
 * The name an app shows to the user, read from the PackageManager, with its package name as the
 * fallback for an app that is gone or unreadable.
 */
package com.gardatix.screentime

import android.content.Context

/** The label of [pkg], or [pkg] itself when its info cannot be read. */
fun labelOf(context: Context, pkg: String): String = try {
    context.packageManager.getApplicationLabel(context.packageManager.getApplicationInfo(pkg, 0)).toString()
} catch (e: Exception) {
    pkg
}
