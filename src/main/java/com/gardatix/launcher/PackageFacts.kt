package com.gardatix.launcher

/** Real-world facts about one installed package, as seen by PackageManager. */
data class PackageFacts(
    val packageName: String,
    val label: String,
    val hasLauncherActivity: Boolean,
    val isHomeApp: Boolean,
    val isSystemApp: Boolean,
    val currentlySuspended: Boolean,
)
