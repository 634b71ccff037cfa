/*
 * Checks that the device-admin-enabled broadcast and the boot-completed broadcast each trigger the
 * same startup effects. Each must enqueue a total of three work entries under the names
 * "reconcile", "policies" and "blocklists", set the short support message, and start
 * FilterVpnService. send() resets that state before every broadcast, so the second broadcast's
 * effects are counted on their own.
 */
package com.gardatix.admin

import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import com.gardatix.FocusAdminReceiver
import com.gardatix.FocusApp
import com.gardatix.dns.FilterVpnService
import com.gardatix.launcher.makeOwner
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class StartupTest {
    private val app = ApplicationProvider.getApplicationContext<FocusApp>()
    private val wm = WorkManager.getInstance(app)
    private val dpm = app.getSystemService(DevicePolicyManager::class.java)

    private fun send(intent: Intent): List<Any?> {
        // Cancels and then prunes all work so that finished entries from an earlier broadcast drop
        // out of the counts.
        wm.cancelAllWork().result.get()
        wm.pruneWork().result.get()
        dpm.setShortSupportMessage(FocusAdminReceiver.component(app), null)
        app.sendBroadcast(intent)
        // Runs the main looper so the receiver handles the broadcast before the checks.
        ShadowLooper.idleMainLooper()
        // Joins any thread named "startup" so that work it does off the main thread is finished
        // before the state is read.
        Thread.getAllStackTraces().keys.filter { it.name == "startup" }.forEach { it.join() }
        return listOf(
            listOf("reconcile", "policies", "blocklists").sumOf { wm.getWorkInfosForUniqueWork(it).get().size },
            dpm.getShortSupportMessage(FocusAdminReceiver.component(app))?.toString(),
            shadowOf(app).nextStartedService?.component?.className,
        )
    }

    @Test
    fun bootAndAdminEnabledRunStartup() {
        makeOwner(app)
        val effects = listOf(3, "Blocked by GardaTix.", FilterVpnService::class.java.name)
        assertEquals(effects, send(Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setClass(app, FocusAdminReceiver::class.java)))
        assertEquals(effects, send(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName)))
    }
}
