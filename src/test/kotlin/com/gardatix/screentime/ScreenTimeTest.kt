/*
 * Runs ScreenTime.check over Robolectric usage events and checks what follows. An app past its
 * limit lands in the over-limit set and in the reconciler's decision. An app at 80 percent gets
 * one notification. Blocked DNS counts added while a check is running survive its save.
 */
package com.gardatix.screentime

import android.app.Notification
import android.app.NotificationManager
import com.gardatix.FocusLog
import com.gardatix.config.AppRule
import com.gardatix.config.AppState
import com.gardatix.launcher.Reconciler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreenTimeTest {
    @Test
    fun overLimitIsEnforcedThroughReconcileAndEightyPercentWarnsOnce() {
        middayZone()
        installApp("com.example.video", "Video")
        configure(mapOf(
            "com.example.video" to AppRule(AppState.ALLOWED, dailyLimitMinutes = 10),
            "com.example.chat" to AppRule(AppState.ALLOWED, dailyLimitMinutes = 10),
        ))
        usageAccess(true)
        // 11 of 10 minutes puts video over. chat at 8.5 of 10 is past 80 percent but below the
        // limit.
        used("com.example.video", 30.0, 11.0)
        used("com.example.chat", 15.0, 8.5)

        ScreenTime.check(ctx, "poll")
        assertEquals(setOf("com.example.video"), ScreenTime.overLimitToday(ctx))
        // Read from the log: a periodic run may replace the last report right after this one.
        waitFor { FocusLog.tail(100).any { " reconcile done " in it && "screentime:" in it } }
        // The reconcile started by check carries video's over-limit flag into its decision.
        assertEquals(true, Reconciler.decisionFor("com.example.video")?.overLimit)
        val manager = ctx.getSystemService(NotificationManager::class.java)
        val notes = shadowOf(manager)
        // chat's 1.5 remaining minutes show as 2. video gets no warning because it is already
        // over.
        assertEquals(
            listOf("com.example.chat: 2 min left today"),
            notes.allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) },
        )

        // Clearing the notifications and checking again must post nothing, so check tracks by
        // itself which warnings it has sent.
        manager.cancelAll()
        ScreenTime.check(ctx, "poll")
        assertEquals(0, notes.size())
    }

    @Test
    fun blockedQueriesCountedWhileACheckRunsAreKept() {
        middayZone()
        configure(mapOf("com.example.video" to AppRule(AppState.ALLOWED, dailyLimitMinutes = 10)))
        usageAccess(true)
        used("com.example.video", 30.0, 5.0)
        // Runs inline when check publishes its status, so the count lands between the check's
        // read of the day and its save, as a DNS flush on another thread can.
        val flush = CoroutineScope(Dispatchers.Unconfined).launch {
            // drop(1) skips the value the StateFlow hands a new collector, so only check's own
            // publish triggers the add.
            ScreenTime.status.drop(1).collect { ScreenTime.addBlockedDns(ctx, 3) }
        }
        ScreenTime.check(ctx, "poll")
        flush.cancel()
        // check's save must keep the 3 added after its read of the day.
        assertEquals(3, ScreenTime.day(ctx).blockedDns)
    }
}
