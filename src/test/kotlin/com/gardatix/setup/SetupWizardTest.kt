/*
 * Drives the setup wizard under Robolectric. One test checks that the wizard reopens at the stored
 * step and stores each new page as it moves. The other activates with every readiness check met.
 * It then checks that setup completes, the browser policies are applied and the home screen drops
 * its setup banner.
 */
package com.gardatix.setup

import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.gardatix.admin.ReadyPhone
import com.gardatix.admin.ReadyPhone.app
import com.gardatix.browser.ChromePolicies
import com.gardatix.codes.AdminPassword
import com.gardatix.config.ConfigStore
import com.gardatix.launcher.HomeActivity
import com.gardatix.launcher.HomeBanner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class SetupWizardTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun wizardLeftOnVpnReopensThereAndStoresThePage() {
        // A non-null prepare intent means VPN consent is still needed.
        ShadowVpnService.setPrepareResult(Intent("consent"))
        // The stored step chooses the page the wizard opens on.
        SetupFlags.setLastStep(app, "VPN")
        ActivityScenario.launch<SetupActivity>(SetupActivity.intent(app)).use {
            compose.onNodeWithText("Website filter").assertExists()
            compose.onNodeWithText("Continue").performClick()
            compose.onNodeWithText("Battery").assertExists()
            // The step is stored, in upper case, as soon as the page changes.
            assertEquals("BATTERY", SetupFlags.lastStep(app))
        }
    }

    @Test
    fun activateWithAllChecksMetCompletesSetup() {
        AdminPassword.set(app, "secret12")
        ReadyPhone.allChecksMet()
        SetupFlags.setLastStep(app, "ACTIVATE")
        ActivityScenario.launch<SetupActivity>(SetupActivity.intent(app)).use {
            // Also matching on the click action picks the button over any other text that reads
            // Activate.
            compose.onNode(hasText("Activate") and hasClickAction()).performScrollTo().performClick()
            // Activation finishes asynchronously, so the test waits for the stored flag.
            compose.waitUntil(5_000) { ConfigStore.get(app).setupComplete }
        }
        // Completing setup must leave a non-empty set of Chrome policies.
        assertTrue("Startup applied the policies", ChromePolicies.applied(app).isNotEmpty())
        ActivityScenario.launch(HomeActivity::class.java).use {
            compose.onNodeWithText(HomeBanner.SETUP.title).assertDoesNotExist()
        }
    }
}
