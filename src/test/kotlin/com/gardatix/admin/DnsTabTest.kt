/*
 * Exercises the DNS tab (tab 2) with the filter VPN service created and started. A domain saved in
 * the manual block field must make DnsFilter.rules block it. The tester field must then report
 * that block for a mixed-case subdomain. Turning off one list's toggle must be written to the
 * stored config. List URLs are emptied first, as the existing comment says.
 */
package com.gardatix.admin

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.gardatix.FocusApp
import com.gardatix.config.ConfigStore
import com.gardatix.dns.DnsFilter
import com.gardatix.dns.FilterVpnService
import com.gardatix.dns.Verdict
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DnsTabTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<FocusApp>()

    @Test
    fun manualBlockReachesTheTesterAndAListToggleIsSaved() {
        // No downloads when the tab opens.
        ConfigStore.update(app, "test") { c -> c.copy(dns = c.dns.copy(lists = c.dns.lists.map { it.copy(url = "") })) }
        Robolectric.buildService(FilterVpnService::class.java).create().startCommand(0, 1)
        ActivityScenario.launch<AdminActivity>(AdminActivity.intent(app, 2))

        // The test treats the first text field as the tester input and the second as the manual
        // block list.
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[1].performScrollTo().performTextInput("example.org")
        // The first "Save" node on the tab is taken as the one that belongs to the block list
        // field.
        rule.onAllNodesWithText("Save")[0].performScrollTo().performClick()
        // Waits up to 30 seconds for the saved domain to show up as a Block verdict in the live
        // rules.
        rule.waitUntil(30_000) { DnsFilter.rules.decide("example.org") is Verdict.Block }
        fields[0].performScrollTo().performTextInput("Ads.Example.org")
        // The tester was given "Ads.Example.org" yet reports the rule for "example.org". That
        // shows the tester ignores case and matches a subdomain against its blocked parent.
        rule.onNodeWithText("blocked: manual (example.org)").assertExists()

        // Clicks the second toggle among those sharing a parent with a "Social media" label. The
        // assertion expects that, of three lists, only the second ends up disabled.
        rule.onAllNodes(isToggleable() and hasAnySibling(hasText("Social media")))[1].performScrollTo().performClick()
        rule.waitForIdle()
        assertEquals(listOf(true, false, true), ConfigStore.get(app).dns.lists.map { it.enabled })
    }
}
