/*
 * Records admin activation in the stored config, logs it as a warning, then passes the activate
 * event to Startup.
 */
package com.gardatix.admin

import com.gardatix.FocusLog
import com.gardatix.config.ConfigStore
import com.gardatix.config.FocusConfig

// Marks the config as activated, then runs startup for the activation event.
fun activateAdmin(activity: AdminActivity) {
    ConfigStore.update(activity, "admin: activate", ::activateConfig)
    FocusLog.w("admin", "activated")
    Startup.onSystemEvent(activity, "activate")
}

/**
 * A copy where only setupComplete changes and every other field carries over.
 */
private fun activateConfig(config: FocusConfig): FocusConfig = config.copy(setupComplete = true)
