/*
 * Pairs per-package usage with the foreground package, null when unknown.
 */
package com.gardatix.screentime

data class UsageSummary(
    /** package name -> usage info. */
    val apps: Map<String, AppUsage>,
    /** Package currently in the foreground, if known. */
    val foreground: String?,
)
