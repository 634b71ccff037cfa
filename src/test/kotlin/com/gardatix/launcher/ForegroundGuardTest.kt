/*
 * Runs ForegroundGuard on runTest's backgroundScope, so virtual time drives its polling loop and
 * the loop is cancelled when the test ends. Usage events from the shadow UsageStatsManager set the
 * app in front. The first test expects an app without a rule to be suspended with the home screen
 * launched; the second expects screen-off to clear `currentForeground` and the same app to be
 * published again after the screen returns.
 */
package com.gardatix.launcher

import android.app.AppOpsManager
import android.app.admin.DevicePolicyManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.os.PowerManager
import androidx.test.core.app.ApplicationProvider
import com.gardatix.FocusAdminReceiver
import com.gardatix.FocusApp
import com.gardatix.config.ConfigStore
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ForegroundGuardTest {
    private val app = ApplicationProvider.getApplicationContext<FocusApp>()

    @Test
    fun blockedAppInFrontIsSuspendedAndHomeStarted() = runTest {
        // The chat app gets no rule in the config.
        installApp(app, "com.example.chat", "Chat")
        makeOwner(app)
        ConfigStore.update(app, "test") { it.copy(setupComplete = true) }
        // Grants this app the usage-stats app op so its usage events can be queried.
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        shadowOf(app.getSystemService(UsageStatsManager::class.java))
            .addEvent("com.example.chat", System.currentTimeMillis() - 1_000, UsageEvents.Event.ACTIVITY_RESUMED)

        ForegroundGuard.start(backgroundScope, app)
        // Runs the guard's first pass without advancing virtual time.
        runCurrent()

        assertEquals("com.example.chat", ForegroundGuard.currentForeground)
        assertTrue(app.getSystemService(DevicePolicyManager::class.java)
            .isPackageSuspended(FocusAdminReceiver.component(app), "com.example.chat"))
        // The guard also starts an activity with the HOME category.
        assertEquals(true, shadowOf(app).nextStartedActivity?.hasCategory(Intent.CATEGORY_HOME))
    }

    @Test
    fun sameAppInFrontAfterTheScreenComesBackIsPublishedAgain() = runTest {
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        val usage = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        val power = shadowOf(app.getSystemService(PowerManager::class.java))
        usage.addEvent("com.example.notes", System.currentTimeMillis() - 1_000, UsageEvents.Event.ACTIVITY_RESUMED)
        ForegroundGuard.start(backgroundScope, app)
        runCurrent()
        assertEquals("com.example.notes", ForegroundGuard.currentForeground)

        power.turnScreenOn(false)
        // 1_001 ms of virtual time after screen-off is enough for `currentForeground` to become
        // null.
        advanceTimeBy(1_001)
        assertEquals(null, ForegroundGuard.currentForeground)
        power.turnScreenOn(true)
        // The event time comes from the real clock, while `advanceTimeBy` moves only the coroutine
        // scheduler.
        usage.addEvent("com.example.notes", System.currentTimeMillis() - 500, UsageEvents.Event.ACTIVITY_RESUMED)
        advanceTimeBy(5_001)
        // The unchanged package is reported again after the screen returns.
        assertEquals("com.example.notes", ForegroundGuard.currentForeground)
    }
}
