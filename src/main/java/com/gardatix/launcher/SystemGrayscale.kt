/*
 * Keeps the system colour-correction filter in monochrome mode in line with the config by reading
 * and writing two secure settings. sync gathers the wanted state, the live state, the stored ours
 * flag and the permission, and lets GrayscaleRule pick an action, which it then carries out. watch
 * registers one observer on both settings, so any change to them, including this object's own
 * writes, runs sync again.
 */
package com.gardatix.launcher

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.core.content.edit
import com.gardatix.FocusLog
import com.gardatix.config.ConfigStore

/**
 * Real monochrome, by writing the Daltonizer (colour-correction) secure
 * settings.
 *
 * ### Mechanism
 *
 * This is `WRITE_SECURE_SETTINGS`, which apps cannot grant to themselves. So it
 * is a one-time `adb shell pm grant …` (see [grantCommand]).
 */
object SystemGrayscale {

    private const val TAG = "grayscale"

    private const val ENABLED = "accessibility_display_daltonizer_enabled"
    private const val MODE = "accessibility_display_daltonizer"

    /** `Settings.Secure.ACCESSIBILITY_DISPLAY_DALTONIZER_MONOCHROMACY` */
    private const val MONOCHROMACY = 0

    /** Whether we hold the permission at all. */
    fun canControl(context: Context): Boolean =
        context.checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) ==
                android.content.pm.PackageManager.PERMISSION_GRANTED

    /** Whether the system monochrome filter is currently on, for anyone. */
    fun isOn(context: Context): Boolean {
        val resolver = context.contentResolver
        // Both keys must match. A missing enabled key reads as 0, and a missing mode key reads as
        // -1, which never equals MONOCHROMACY, so absent settings count as off.
        return Settings.Secure.getInt(resolver, ENABLED, 0) == 1 &&
                Settings.Secure.getInt(resolver, MODE, -1) == MONOCHROMACY
    }

    /** Holds the "ours" flag: whether *we* turned the filter on. */
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("grayscale", Context.MODE_PRIVATE)

    fun grantCommand(context: Context): String =
        "adb shell pm grant ${context.packageName} android.permission.WRITE_SECURE_SETTINGS"

    /**
     * Brings the system filter in line with the config: wanted while grayscale
     * is on and the phone is not released.
     *
     * [reason] is only for the log.
     */
    fun sync(context: Context, reason: String) {
        val app = context.applicationContext
        val config = ConfigStore.get(app)
        // ours persists across restarts in SharedPreferences and goes to GrayscaleRule along with
        // the live state.
        val ours = prefs(app).getBoolean("ours", false)

        val action = GrayscaleRule.action(
            want = config.grayscale && !config.released,
            on = isOn(app),
            ours = ours,
            canControl = canControl(app),
        )

        // Without WRITE_SECURE_SETTINGS the put calls throw SecurityException before the ours flag
        // is edited, so the flag stays unchanged.
        try {
            when (action) {
                GrayscaleRule.Action.ENABLE -> {
                    // The mode is written before the enable flag, so the filter is never switched
                    // on in a different correction mode.
                    Settings.Secure.putInt(app.contentResolver, MODE, MONOCHROMACY)
                    Settings.Secure.putInt(app.contentResolver, ENABLED, 1)
                    prefs(app).edit { putBoolean("ours", true) }
                    FocusLog.i(TAG, "system grayscale on", "reason" to reason)
                }
                GrayscaleRule.Action.DISABLE -> {
                    // Only the enable flag is cleared; the mode key keeps its value.
                    Settings.Secure.putInt(app.contentResolver, ENABLED, 0)
                    prefs(app).edit { putBoolean("ours", false) }
                    FocusLog.i(TAG, "system grayscale off", "reason" to reason)
                }
                GrayscaleRule.Action.NOTHING -> Unit
            }
        } catch (e: SecurityException) {
            // Permission not granted.
            FocusLog.e(TAG, "cannot write the colour filter", e)
        }
    }

    private var observer: ContentObserver? = null

    /**
     * Re-syncs the filter whenever its settings are changed from outside, e.g.
     * in the system Settings app. Registers only once.
     */
    fun watch(context: Context) {
        val app = context.applicationContext
        // Calls after the first registration return here, so repeated calls add no further
        // observers.
        if (observer != null) return
        // Because the handler uses the main looper, onChange and the sync it calls run on the main
        // thread.
        val handler = Handler(Looper.getMainLooper())
        val o = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean) {
                // Only worth a warning when the config wants the filter on.
                if (ConfigStore.get(app).grayscale && !isOn(app)) {
                    FocusLog.w(TAG, "colour filter changed in Settings, re-applying")
                }
                // sync runs on every change whether or not the warning fires. One ENABLE writes
                // both keys, so it can call back here twice.
                sync(app, reason = "settings-changed")
            }
        }
        // Either key can flip; observe both.
        listOf(ENABLED, MODE).forEach {
            app.contentResolver.registerContentObserver(
                Settings.Secure.getUriFor(it), false, o
            )
        }
        observer = o
    }
}
