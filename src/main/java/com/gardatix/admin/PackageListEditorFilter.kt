/*
 * Keeps only package names that the package manager can look up; duplicate names collapse into one
 * set entry.
 */
package com.gardatix.admin

import android.content.Context

internal suspend fun filterInstalledPackages(lines: List<String>, context: Context): Set<String> {
    return lines.filter { pkg ->
        runCatching { context.packageManager.getPackageInfo(pkg, 0) }.isSuccess
    }.toSet()
}
