/*
 * Walks the Status tab (tab 0) through a whole lifecycle on a phone where every activation check
 * is met and an admin session is already open. It activates in dry-run mode, switches dry run off
 * so the game gets suspended, and reapplies Chrome policies from an emptied state. Finally it
 * releases the phone. After release it expects the "Device released." toast, the released flag,
 * the package unsuspended, Chrome policies cleared and a successful "remove device owner" step in
 * the log.
 */
package com.gardatix.admin

import android.app.admin.DevicePolicyManager
import android.os.Bundle
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.gardatix.FocusAdminReceiver
import com.gardatix.FocusLog
import com.gardatix.admin.ReadyPhone.app
import com.gardatix.browser.ChromePolicies
import com.gardatix.codes.AdminSession
import com.gardatix.codes.CodeKind
import com.gardatix.config.ConfigStore
import com.gardatix.launcher.Reconciler
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AdminStatusTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Both are getters, so each use reads the current application's service and component.
     */
    private val dpm get() = app.getSystemService(DevicePolicyManager::class.java)
    private val admin get() = FocusAdminReceiver.component(app)

    /**
     * Matches the clickable node with this label and scrolls it into view before clicking, since
     * the tab's buttons may sit below the visible area.
     */
    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()

    @Test
    fun activateApplyPoliciesAndRelease() {
        val pkg = "com.example.game"
        ReadyPhone.install(pkg, "Game")
        ReadyPhone.allChecksMet()
        // Starting in dry-run lets the test see activation complete with a "dry-run" report before
        // anything is suspended.
        ConfigStore.update(app, "test") { it.copy(dryRun = true) }
        AdminSession.start(CodeKind.ONE_TIME)
        ActivityScenario.launch<AdminActivity>(AdminActivity.intent(app, 0)).use { scenario ->
            click("Activate")
            // Both conditions must hold: setup marked complete in the config, and the reconciler's
            // last report in dry-run mode.
            compose.waitUntil(5_000) { ConfigStore.get(app).setupComplete && Reconciler.lastReport.value?.mode == "dry-run" }
            // Dry run off: the blocked app is suspended at once.
            compose.onNode(isToggleable() and isOn()).performScrollTo().performClick()
            compose.waitUntil(5_000) { dpm.isPackageSuspended(admin, pkg) }

            // Empties Chrome's restrictions first. This way the wait below proves that the "Apply
            // policies now" button wrote them again.
            dpm.setApplicationRestrictions(admin, ChromePolicies.CHROME, Bundle())
            click("Apply policies now")
            compose.waitUntil(5_000) { ChromePolicies.applied(app).isNotEmpty() }

            click("Release…")
            compose.onNodeWithText("Release this phone?").assertExists()
            // The dialog's button runs this; called here on the main thread, where the toast needs a looper.
            scenario.onActivity { runBlocking { finishRelease({}, it, mutableStateOf(true)) } }
        }
        assertEquals("Device released.", ShadowToast.getTextOfLatestToast())
        assertTrue(ConfigStore.get(app).released)
        assertFalse(dpm.isPackageSuspended(admin, pkg))
        assertTrue(ChromePolicies.applied(app).isEmpty())
        // Searches only the last 100 log lines for a line carrying both "step ok" and "remove
        // device owner".
        assertTrue(FocusLog.tail(100).any { "step ok" in it && "remove device owner" in it })
    }
}
