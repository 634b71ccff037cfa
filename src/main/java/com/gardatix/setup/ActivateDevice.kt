/*
 * Marks the device as activated through ConfigStore, logs it and tells Startup about the
 * activation. The activating flag is cleared last, on the main thread.
 */
package com.gardatix.setup

import androidx.compose.runtime.MutableState

import com.gardatix.FocusLog
import com.gardatix.admin.Startup
import com.gardatix.config.ConfigStore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Mark the device activated and notify startup of the activation. */
suspend fun activateDevice(activity: SetupActivity, activating: MutableState<Boolean>) {
    ConfigStore.update(activity, "setup: activate") { it.copy(setupComplete = true) }
    FocusLog.w("setup", "activated")
    Startup.onSystemEvent(activity, "activate")
    // Compose state is written on Dispatchers.Main, so the indicator clears only after the config
    // write and the Startup call have returned.
    withContext(Dispatchers.Main) { activating.value = false }
}
