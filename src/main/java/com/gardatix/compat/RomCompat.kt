/*
 * Detects whether the device runs MIUI or LineageOS by reading system properties through a spawned
 * getprop process, and derives ROM-dependent package lists and an auto-start settings intent from
 * that. Both version properties are read once on first access and cached, isMiui comes from the
 * MIUI one, and every list and intent method branches on it. describe joins them with Build fields
 * into one line, and canOpen lets callers check an intent before launching it.
 */
package com.gardatix.compat

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import com.gardatix.FocusLog

/** ROM detection and ROM-specific package lists and settings intents. */
object RomCompat {
    /**
     * A blank or failed read becomes null, so isMiui turns false and every method takes its
     * non-MIUI branch.
     */
    val miuiVersion: String? by lazy { getprop("ro.miui.ui.version.name").takeIf { it.isNotBlank() } }
    val lineageVersion: String? by lazy { getprop("ro.lineage.version").takeIf { it.isNotBlank() } }

    /**
     * Cheap to call repeatedly, since the property behind it is read only once.
     */
    val isMiui: Boolean get() = miuiVersion != null

    /** Human-readable summary of the OS and device. */
    fun describe(): String = buildString {
        append("Android ").append(Build.VERSION.RELEASE).append(" (SDK ").append(Build.VERSION.SDK_INT).append(")")
        if (miuiVersion != null) append(", MIUI ").append(miuiVersion)
        if (lineageVersion != null) append(", LineageOS ").append(lineageVersion)
        append(", ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
        append(" [").append(Build.DISPLAY).append(']')
    }

    /** ROM packages that must never be suspended; the non-MIUI list holds LineageOS packages. */
    fun getRomNeverSuspend(): Set<String> = if (isMiui) setOf(
        "com.miui.securitycenter",
        "com.miui.securityadd",
        "com.lbe.security.miui",
        "com.miui.packageinstaller",
        "com.miui.home",
        "com.xiaomi.finddevice",
        "com.miui.core",
        "com.miui.system",
        "com.android.thememanager.module",
    ) else setOf(
        "org.lineageos.updater",
        "org.lineageos.setupwizard",
    )

    /** Known distraction packages bundled with the ROM; empty when not on MIUI. */
    fun getKnownDistractions(): Set<String> = if (isMiui) setOf(
        "com.mi.globalbrowser",
        "com.android.browser",
        "com.xiaomi.mipicks",
        "com.xiaomi.market",
        "com.miui.videoplayer",
        "com.miui.video",
        "com.android.thememanager",
        "com.miui.player",
        "com.mi.android.globalFileexplorer",
        "com.miui.miservice",
        "com.miui.msa.global",
        "com.facebook.appmanager",
        "com.facebook.services",
        "com.facebook.system",
    ) else emptySet()

    /** Intent opening the OEM's auto-start manager, if one is known for this device. */
    fun autostartSettingsIntent(): Intent? {
        // Non-MIUI devices get null, so there is no auto-start screen to offer.
        if (!isMiui) return null
        return Intent().setComponent(
            ComponentName(
                "com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity",
            ),
        )
    }

    /** True if at least one activity on this device resolves the intent. */
    fun canOpen(context: Context, intent: Intent): Boolean =
        context.packageManager.resolveActivity(intent, 0) != null

    /** Reads a system property through the `getprop` command; empty on failure. */
    private fun getprop(key: String): String = try {
        // Error output is merged into standard output, so any text the command prints on failure
        // ends up in the returned value.
        ProcessBuilder("getprop", key).redirectErrorStream(true).start()
            .inputStream.bufferedReader().use { it.readText().trim() }
    } catch (e: Exception) {
        // Any failure to start the process or read its output is logged and then handled as an
        // unset property.
        FocusLog.w("compat", "getprop failed", "key" to key, "error" to e.message)
        ""
    }
}
