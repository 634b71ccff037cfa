/*
 * Reads and writes two setup values in a private SharedPreferences file named "setup": an
 * autostart-confirmed boolean that defaults to false, and the last setup step. Every call reopens
 * the file through one helper.
 */
package com.gardatix.setup

import android.content.Context
import android.content.SharedPreferences

/** Small persisted setup flags (SharedPreferences). */
object SetupFlags {

    /** Whether the user has confirmed the autostart steps. */
    fun autostartConfirmed(context: Context): Boolean =
        prefs(context).getBoolean("autostart", false)

    /**
     * apply() writes to disk in the background, but the next read in this process already sees the
     * new value.
     */
    fun setAutostartConfirmed(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean("autostart", on).apply()
    }

    /** The setup step this device was last left on, or null if none was stored. */
    fun lastStep(context: Context): String? =
        prefs(context).getString("lastStep", null)

    /**
     * Overwrites any earlier step. No call here removes the key once it has been written.
     */
    fun setLastStep(context: Context, step: String) {
        prefs(context).edit().putString("lastStep", step).apply()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("setup", Context.MODE_PRIVATE)
}
