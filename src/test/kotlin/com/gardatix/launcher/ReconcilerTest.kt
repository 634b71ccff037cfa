/*
 * Runs the reconciler under Robolectric with the app as device owner and checks its three modes in
 * order. Before setup is complete nothing happens. Dry run reports without suspending. Applied
 * suspends through DevicePolicyManager. The test ends by checking that the applied report is saved
 * and can be read back into lastReport.
 */
package com.gardatix.launcher

import android.app.admin.DevicePolicyManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import com.gardatix.FocusAdminReceiver
import com.gardatix.FocusApp
import com.gardatix.config.AppRule
import com.gardatix.config.AppState
import com.gardatix.config.ConfigStore
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReconcilerTest {
    private val app = ApplicationProvider.getApplicationContext<FocusApp>()
    private val dpm = app.getSystemService(DevicePolicyManager::class.java)
    /**
     * Asks DevicePolicyManager as the same admin component that makeOwner registers as device
     * owner.
     */
    private fun suspended(pkg: String) = dpm.isPackageSuspended(FocusAdminReceiver.component(app), pkg)

    @Test
    fun suspendsOnlyWhenAppliedAndSavesTheReport() {
        // No periodic run may come between these runs and their reports.
        WorkManager.getInstance(app).cancelAllWork().result.get()
        installApp(app, "com.example.chat", "Chat")
        installApp(app, "com.example.maps", "Maps")
        makeOwner(app)
        // Only maps has a rule, so chat, installed with a launcher icon, is the one app left to
        // suspend.
        ConfigStore.update(app, "test") { it.copy(apps = mapOf("com.example.maps" to AppRule(AppState.ALLOWED))) }

        // setupComplete is still false at this point.
        assertEquals("not-activated", Reconciler.runBlocking(app, "t").mode)
        ConfigStore.update(app, "test") { it.copy(setupComplete = true, dryRun = true) }
        assertEquals("dry-run", Reconciler.runBlocking(app, "t").mode)
        assertFalse(suspended("com.example.chat"))

        ConfigStore.update(app, "test") { it.copy(dryRun = false) }
        val report = Reconciler.runBlocking(app, "t")
        // The report lists exactly the suspended packages; maps is spared by its ALLOWED rule.
        assertEquals(listOf("applied", "com.example.chat"), listOf(report.mode) + report.suspended)
        assertTrue(suspended("com.example.chat"))
        assertFalse(suspended("com.example.maps"))

        // A new process starts with no report in memory.
        (Reconciler.lastReport as MutableStateFlow).value = null
        // loadSavedReport must read back a report equal to the one just returned by the run.
        Reconciler.loadSavedReport(app)
        assertEquals(report, Reconciler.lastReport.value)
    }
}
