/*
 * Device-admin receiver that logs when admin rights are granted or revoked, noting whether the app
 * is also device owner, and hands the grant on to Startup.
 */
package com.gardatix

import android.app.admin.DeviceAdminReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import com.gardatix.admin.Policies
import com.gardatix.admin.Startup

/**
 * Device Admin / Device Owner receiver. Logs enable/disable and hands the enable event to Startup.
 */
class FocusAdminReceiver : DeviceAdminReceiver() {
    override fun onEnabled(context: Context, intent: Intent) {
        FocusLog.i("admin", "device admin enabled", "owner" to Policies.isDeviceOwner(context))
        Startup.onSystemEvent(context, "admin-enabled")
    }

    override fun onDisabled(context: Context, intent: Intent) {
        FocusLog.w("admin", "device admin disabled")
    }

    companion object {
        /**
         * Builds the ComponentName that identifies this receiver, which is the form the
         * device-admin APIs use to refer to it.
         */
        fun component(context: Context) = ComponentName(context, FocusAdminReceiver::class.java)
    }
}
