/*
 * Drives the admin Apps tab (tab 1) end to end under Robolectric. It installs a fake game and runs
 * one blocking reconcile before the screen opens. Through the UI it then picks the Gated chip in
 * the game's row, types a 30-minute daily limit and saves. It passes only if the next reconcile
 * classifies the package as GATED and the stored rule equals exactly that state and limit.
 */
package com.gardatix.admin

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.gardatix.admin.ReadyPhone.app
import com.gardatix.config.AppRule
import com.gardatix.config.AppState
import com.gardatix.config.ConfigStore
import com.gardatix.launcher.Category
import com.gardatix.launcher.Reconciler
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdminAppsTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun ruleSetInAppsTabReachesConfigAndNextReconcile() {
        val pkg = "com.example.game"
        ReadyPhone.install(pkg, "Game")
        Reconciler.runBlocking(app, "test")
        ActivityScenario.launch<AdminActivity>(AdminActivity.intent(app, 1)).use {
            val chips = compose.onAllNodes(hasText("Gated") and hasClickAction())
            val rowTop = compose.onNodeWithText("Game").fetchSemanticsNode().boundsInRoot.top
            // Each row has its own "Gated" chip, so this takes the first chip whose top edge lies
            // below the "Game" label's top. For example, with the label at top 200 and chips at
            // 100, 260 and 420, it clicks index 1. This assumes rows are laid out top to bottom.
            chips[chips.fetchSemanticsNodes().indexOfFirst { it.boundsInRoot.top > rowTop }].performClick()
            compose.onNodeWithText("Daily limit, minutes").performTextInput("30")
            compose.onNodeWithText("Save").performClick()
            // Polls for up to 5 seconds until the reconciler's decision turns GATED. This proves
            // the saved rule reached a reconcile and not only the config store.
            compose.waitUntil(5_000) { Reconciler.decisionFor(pkg)?.category == Category.GATED }
        }
        assertEquals(AppRule(state = AppState.GATED, dailyLimitMinutes = 30), ConfigStore.get(app).apps[pkg])
    }
}
