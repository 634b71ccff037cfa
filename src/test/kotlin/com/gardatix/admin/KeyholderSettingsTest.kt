/*
 * Covers the keyholder settings tab (tab 3). Keys are entered by putting text on the clipboard and
 * tapping the paste button. A revoked key is refused with its reason and nothing is stored. A
 * valid key wrapped in newlines is stored trimmed, and its fingerprint and user ID are shown. A
 * new master code is stored only once it is typed back correctly, with case and an O/0 misread
 * forgiven. The shown code must then verify as MASTER through CodeManager.
 */
package com.gardatix.admin

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.gardatix.FocusApp
import com.gardatix.codes.CodeKind
import com.gardatix.codes.CodeManager
import com.gardatix.codes.Pgp
import com.gardatix.codes.TestKey
import com.gardatix.codes.VerifyResult
import com.gardatix.config.ConfigStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KeyholderSettingsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<FocusApp>()

    private fun paste(text: String) {
        app.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("key", text))
        compose.onNodeWithText("Paste from clipboard").performScrollTo().performClick()
    }

    @Test
    fun keyIsDescribedAndSavedBadKeyRefusedMasterCodeSavedOnlyWhenTypedBack() {
        val key = TestKey.make()
        ActivityScenario.launch<AdminActivity>(AdminActivity.intent(app, 3)).use {
            paste(key.revoked().armored)
            compose.onNodeWithText("Not saved: This key is revoked").assertExists()
            assertEquals("", ConfigStore.get(app).codes.pgpPublicKey)

            paste("\n" + key.armored + "\n")
            compose.onNodeWithText("Key saved. Send a test message to check it.").assertExists()
            // The stored key equals the trimmed armor, so the leading and trailing newlines from
            // the paste are dropped before saving.
            assertEquals(key.armored.trim(), ConfigStore.get(app).codes.pgpPublicKey)
            compose.onNodeWithText(Pgp.describe(key.armored).fingerprint).assertExists()
            compose.onNodeWithText("Keyholder <keyholder@example.org>").assertExists()

            compose.onNodeWithText("Create master code").performScrollTo().performClick()
            // Finds the text node holding a formatted master code: four groups of five base32
            // characters (A–Z, 2–7) joined by dashes.
            val shown = SemanticsMatcher("master code") { n ->
                n.config.getOrNull(SemanticsProperties.Text)?.any { Regex("[A-Z2-7]{5}(-[A-Z2-7]{5}){3}").matches(it.text) } == true
            }
            val code = compose.onNode(shown).fetchSemanticsNode().config[SemanticsProperties.Text].first().text
            val field = compose.onNodeWithText("Type it back to confirm")
            val save = compose.onNode(hasText("Save") and hasAnyAncestor(isDialog()))
            // Swaps the last character for 'A', or for '2' if the code already ends in 'A'. The
            // typed text therefore always differs in exactly one place. For example, a code ending
            // "QX" is typed back ending "QA", and one ending "QA" becomes "Q2".
            field.performTextInput(code.dropLast(1) + "A2".first { it != code.last() })
            save.assertIsNotEnabled()
            // A wrong confirmation keeps Save disabled and leaves no master code stored.
            assertNull(CodeManager.state(app).master)
            field.performTextClearance()
            // Lowercasing and turning every 'o' into '0' must still count as a match. This relies
            // on input normalization uppercasing the text and reading '0' as 'O'.
            field.performTextInput(code.lowercase().replace("o", "0"))
            save.assertIsEnabled().performClick()
            compose.waitUntil(5_000) { CodeManager.state(app).master != null }
            compose.onNodeWithText("Set. Never used.").assertExists()
            // Verifies the exact code that was displayed, so the stored master is the one shown,
            // not the typed variant.
            assertEquals(CodeKind.MASTER, (CodeManager.verify(app, code) as VerifyResult.Ok).kind)
        }
    }
}
