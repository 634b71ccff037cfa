/*
 * Drives HomeActivity under Robolectric: before setup is complete it starts SetupActivity. Once
 * setup is complete it lists only apps with a rule, in case-insensitive name order, and shows the
 * intention text. A tap launches an allowed app directly, sends a gated app to GatewayActivity and
 * sends an app past its daily limit to ExtensionActivity. A long press on the clock, labelled
 * "Admin", opens AdminActivity.
 */
package com.gardatix.launcher

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.gardatix.admin.AdminActivity
import com.gardatix.config.AppRule
import com.gardatix.config.AppState
import com.gardatix.config.ConfigStore
import com.gardatix.gateway.GatewayActivity
import com.gardatix.screentime.ExtensionActivity
import com.gardatix.screentime.ScreenTime
import com.gardatix.setup.SetupActivity
import java.time.Instant
import java.time.ZoneOffset
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    @get:Rule val rule = createAndroidComposeRule<HomeActivity>()
    private val app get() = rule.activity.application
    /**
     * Each call consumes the next started intent; the component is required, so a missing start
     * fails here.
     */
    private fun started() = shadowOf(app).nextStartedActivity.component!!.className

    @Test
    fun listsRoutesAndOpensAdmin() {
        // The rule launched the activity before setup was complete, so it went to setup first.
        assertEquals(SetupActivity::class.java.name, started())

        // Local noon, so today's usage is not cut at midnight.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(12 - Instant.now().atZone(ZoneOffset.UTC).hour)))
        // Each name becomes package "com.example.<lowercased name>"; "Chat" gets no rule.
        listOf("Chat", "Maps", "bank", "Zoom", "Video").forEach { installApp(app, "com.example.${it.lowercase()}", it) }
        ConfigStore.update(app, "test") {
            it.copy(setupComplete = true, intention = "Read more", apps = mapOf(
                "com.example.maps" to AppRule(AppState.ALLOWED),
                "com.example.bank" to AppRule(AppState.ALLOWED),
                "com.example.zoom" to AppRule(AppState.GATED),
                "com.example.video" to AppRule(AppState.ALLOWED, dailyLimitMinutes = 1),
            ))
        }
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        // A resume five minutes ago with no pause counts as more than Video's one-minute limit.
        shadowOf(app.getSystemService(UsageStatsManager::class.java))
            .addEvent("com.example.video", System.currentTimeMillis() - 300_000, UsageEvents.Event.ACTIVITY_RESUMED)
        // Limits are checked and the reconciler run before the UI is read; waitForIdle lets
        // Compose recompose.
        ScreenTime.check(app, "test")
        Reconciler.runBlocking(app, "test")
        rule.waitForIdle()

        val ys = listOf("bank", "Maps", "Video", "Zoom").map { rule.onNodeWithText(it).fetchSemanticsNode().positionInRoot.y }
        // "bank" comes first, so the sort ignores case; plain string order would put "Maps" before
        // "bank".
        assertEquals(ys.sorted(), ys)
        rule.onNodeWithText("Chat").assertDoesNotExist()
        rule.onNodeWithText("Read more").assertIsDisplayed()

        rule.onNodeWithText("Maps").performClick()
        assertEquals("com.example.maps.Main", started())
        rule.onNodeWithText("Zoom").performClick()
        assertEquals(GatewayActivity::class.java.name, started())
        rule.onNodeWithText("Video").performClick()
        assertEquals(ExtensionActivity::class.java.name, started())
        // The clock has no text to find, so it is matched by its long-click action label.
        rule.onNode(SemanticsMatcher("clock") { it.config.getOrNull(SemanticsActions.OnLongClick)?.label == "Admin" })
            .performTouchInput { longClick() }
        assertEquals(AdminActivity::class.java.name, started())
    }
}
