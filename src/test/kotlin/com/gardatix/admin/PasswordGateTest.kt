/*
 * Tests the password gate in front of the admin screen. The admin password and the dash-formatted
 * master code each open it, detected by the Status tab appearing. The session is closed between
 * attempts so the gate returns. Wrong entries up to one short of FREE_TRIES only show "Wrong
 * password.". The next one adds a wait message and disables the field. During the lockout, verify
 * rejects even the correct password.
 */
package com.gardatix.admin

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.gardatix.admin.ReadyPhone.app
import com.gardatix.codes.AdminPassword
import com.gardatix.codes.Base32Code
import com.gardatix.codes.CodeManager
import com.gardatix.codes.PasswordResult
import com.gardatix.codes.PasswordRules
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PasswordGateTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * After tapping Open, waits until "Checking…" is gone so each attempt finishes before the next
     * one starts.
     */
    private fun enter(text: String) {
        compose.onNodeWithText("Password").performTextInput(text)
        compose.onNodeWithText("Open").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Checking…").fetchSemanticsNodes().isEmpty() }
    }

    /**
     * The gate counts as open once a "Status" label is present.
     */
    private fun opened() = compose.waitUntil(5_000) { compose.onAllNodesWithText("Status").fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun passwordOrMasterCodeOpensAndWrongTriesLockOut() {
        AdminPassword.set(app, "correct horse")
        val master = CodeManager.newMasterCode()
        CodeManager.setMasterCode(app, master)
        // Closes any session so the activity starts at the password prompt.
        AdminPassword.close("test")
        ActivityScenario.launch<AdminActivity>(AdminActivity.intent(app, 0)).use {
            enter("correct horse")
            opened()
            AdminPassword.close("test")
            enter(Base32Code.format(master))
            opened()
            AdminPassword.close("test")
            // These FREE_TRIES − 1 failures stay within the free allowance. The single entry after
            // them is the one expected to start the lockout.
            repeat(PasswordRules.FREE_TRIES - 1) { enter("wrong one") }
            compose.onNodeWithText("Wrong password.").assertExists()
            enter("wrong one")
            compose.onNodeWithText("Wrong password. Wait before the next try.").assertExists()
            compose.onNodeWithText("Password").assertIsNotEnabled()
            // The lockout is checked through AdminPassword directly: even the right password gets
            // LockedOut rather than success.
            assertTrue(AdminPassword.verify(app, "correct horse") is PasswordResult.LockedOut)
        }
    }
}
