/*
 * End-to-end Robolectric test of a gated app. The device owner reconciler suspends it;
 * GatewayActivity shows a countdown before "Open" is enabled. Opening it lifts the suspension,
 * launches the app, records one open and schedules an alarm at the session's end. Firing that
 * alarm ends the session and suspends the app again, after which the one daily open is spent.
 */
package com.gardatix.gateway

import android.app.AlarmManager
import android.app.Application
import android.app.admin.DevicePolicyManager
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.gardatix.FocusAdminReceiver
import com.gardatix.config.AppRule
import com.gardatix.config.AppState
import com.gardatix.config.GateSettings
import com.gardatix.launcher.Reconciler
import com.gardatix.launcher.makeOwner
import com.gardatix.screentime.configure
import com.gardatix.screentime.ctx
import com.gardatix.screentime.installApp
import com.gardatix.screentime.waitFor
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GatewayTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val pkg = "com.example.social"
    /**
     * Reads suspension through DevicePolicyManager for the app's admin component, which is what
     * the reconciler changes.
     */
    private fun suspended() = ctx.getSystemService(DevicePolicyManager::class.java).isPackageSuspended(FocusAdminReceiver.component(ctx), pkg)

    @Test
    fun pauseThenOpenSpendsAnOpenAndTheAlarmEndsTheSession() {
        installApp(pkg, "Social")
        makeOwner(ctx)
        // The UI below shows a two-second wait and a limit of one open.
        configure(mapOf(pkg to AppRule(AppState.GATED, gate = GateSettings(2, 10, 1))))
        // Applies the suspension synchronously before the gateway opens.
        Reconciler.runBlocking(ctx, "test")
        assertEquals(true, suspended())
        ActivityScenario.launch<GatewayActivity>(GatewayActivity.intent(ctx, pkg, "Social"))
        // Waits for the first composition, where the countdown button reads "Wait 2s" and is
        // disabled.
        compose.waitUntil { compose.onAllNodes(hasText("Wait 2s")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("0 of 1 used").assertExists()
        compose.onNodeWithText("Wait 2s").assertIsNotEnabled()
        // The countdown runs on the Compose test clock, so advancing it by 2_000 ms enables the
        // open button.
        compose.mainClock.advanceTimeBy(2_000)
        compose.onNodeWithText("Open Social").assertIsEnabled().performScrollTo().performClick()

        // The launch may come after the click returns, so this waits up to 5 seconds.
        compose.waitUntil(5_000) { shadowOf(ctx as Application).peekNextStartedActivity() != null }
        assertEquals(pkg, shadowOf(ctx as Application).nextStartedActivity.component?.packageName)
        assertEquals(1, Gateway.state(ctx).opens[pkg])
        assertEquals(false, suspended())
        val alarms = shadowOf(ctx.getSystemService(AlarmManager::class.java))
        val alarm = alarms.scheduledAlarms.single()
        // The only scheduled alarm fires at the session's endsAt.
        assertEquals(Gateway.state(ctx).sessions.getValue(pkg).endsAt, alarm.triggerAtMs)

        alarms.fireAlarm(alarm)
        // The alarm's work may finish asynchronously, so this waits for both the session end and
        // the new suspension.
        waitFor { !Gateway.isActive(ctx, pkg) && suspended() }
        // With the daily open spent, `open` returns NoOpensLeft and starts no session.
        assertEquals(GateCheck.NoOpensLeft(1), Gateway.open(ctx, pkg))
        assertEquals(false, Gateway.isActive(ctx, pkg))
    }
}
