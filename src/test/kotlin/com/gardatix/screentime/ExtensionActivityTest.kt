/*
 * Drives the limit extension screen end to end. Both apps pass a one minute limit. The user must
 * type the commitment sentence and then wait before the grant button appears. Granting reopens the
 * app and records the day's single extension.
 */
package com.gardatix.screentime

import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.gardatix.config.AppRule
import com.gardatix.config.AppState
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExtensionActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val maps = "com.example.maps"
    private val chat = "com.example.chat"

    @Test
    fun typedSentenceAndWaitGrantOnceADay() {
        // Keeps usage from minutes ago inside today's local day.
        middayZone()
        // Only maps is installed, yet chat still counts as over its limit from usage alone.
        installApp(maps, "Maps")
        val limited = AppRule(AppState.ALLOWED, dailyLimitMinutes = 1)
        configure(mapOf(maps to limited, chat to limited)) { it.copy(commitmentSentence = "I choose this") }
        usageAccess(true)
        used(maps, 10.0, 2.0)
        used(chat, 5.0, 2.0)
        ScreenTime.check(ctx, "poll")
        assertEquals(setOf(maps, chat), ScreenTime.overLimitToday(ctx))

        ActivityScenario.launch<ExtensionActivity>(ExtensionActivity.intent(ctx, maps, "Maps"))
        compose.waitUntil { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        val field = compose.onNode(hasSetTextAction())
        field.performTextInput("I choose this")
        // Entering the whole sentence in one edit is rejected like a paste, so the counter stays
        // at 0 of the sentence's 13 characters.
        compose.onNodeWithText("0 / 13").assertExists()
        "I choose this".chunked(2).forEach { field.performTextInput(it) }
        // Edits of two characters are accepted, but typing the sentence alone doesn't show the
        // button. It appears only after the compose clock moves 30 seconds.
        compose.onNodeWithText("Take my 5 minutes").assertDoesNotExist()
        compose.mainClock.advanceTimeBy(30_000)
        compose.onNodeWithText("Take my 5 minutes").performScrollTo().performClick()

        // The grant starts maps asynchronously, so the test waits for the started activity before
        // reading it.
        compose.waitUntil(5_000) { shadowOf(ctx as Application).peekNextStartedActivity() != null }
        assertEquals(maps, shadowOf(ctx as Application).nextStartedActivity.component?.packageName)
        assertEquals(maps, ScreenTime.day(ctx).extension?.pkg)
        // The extension takes maps off today's over-limit set.
        assertEquals(setOf(chat), ScreenTime.overLimitToday(ctx))
        // Only one extension is allowed per day across all apps. chat is refused, and the refusal
        // names maps as the one already used.
        assertEquals(ExtensionCheck.AlreadyUsed(maps), ScreenTime.grantExtension(ctx, chat))
        assertEquals(setOf(chat), ScreenTime.overLimitToday(ctx))
    }
}
