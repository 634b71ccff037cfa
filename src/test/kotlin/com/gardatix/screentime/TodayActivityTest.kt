/*
 * Checks the today screen. With usage access it shows the total and the top apps by time. Without
 * access it shows a card that opens the usage access settings.
 */
package com.gardatix.screentime

import android.app.Application
import android.provider.Settings
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TodayActivityTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Searches the unmerged tree, so text inside merged rows is still found.
     */
    private fun shown(text: String) =
        compose.onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun showsTodaysTotalAndTopApps() {
        middayZone()
        installApp("com.example.maps", "Maps")
        installApp("com.example.chat", "Chat")
        usageAccess(true)
        // chat gets 5 minutes and maps 30, with no overlap. The clock package isn't installed.
        used("com.example.chat", 50.0, 5.0)
        used("com.example.maps", 40.0, 30.0)
        used("com.example.clock", 5.0, 0.5)
        ActivityScenario.launch(TodayActivity::class.java)
        compose.waitUntil(5_000) { shown("Maps") }
        // Maps and Chat together add up to 35 minutes.
        assertTrue(shown("35m"))
        val top = listOf("Maps", "Chat").map {
            compose.onNodeWithText(it, useUnmergedTree = true).fetchSemanticsNode().positionInRoot.y
        }
        // Maps, with more time, sits above Chat.
        assertTrue(top[0] < top[1])
        // The uninstalled clock package never shows up by its package name.
        assertTrue(!shown("com.example.clock"))
    }

    @Test
    fun withoutUsageAccessShowsTheAccessCard() {
        usageAccess(false)
        ActivityScenario.launch(TodayActivity::class.java)
        compose.waitUntil(5_000) { shown("Allow usage access") }
        compose.onNodeWithText("Turn on Usage access").performScrollTo().performClick()
        // The button must start the system usage access settings screen.
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(ctx as Application).nextStartedActivity.action)
    }
}
