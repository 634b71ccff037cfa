/*
 * Checks that Policies.apply makes its device-policy calls only when the app is device owner and
 * the phone is not released. The test first turns on every restriction in Policies.RESTRICTIONS
 * and marks setup complete. It then calls apply three times, as non-owner, as released owner and
 * as unreleased owner. After each call, applied() collects the visible effects. Only the last call
 * may produce any, and then it must produce all four.
 */
package com.gardatix.admin

import android.Manifest
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.IntentFilter
import android.os.Process
import android.os.UserManager
import androidx.test.core.app.ApplicationProvider
import com.gardatix.FocusAdminReceiver
import com.gardatix.FocusApp
import com.gardatix.browser.ChromePolicies
import com.gardatix.config.ConfigStore
import com.gardatix.launcher.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PoliciesTest {
    private val app = ApplicationProvider.getApplicationContext<FocusApp>()
    private val dpm = shadowOf(app.getSystemService(DevicePolicyManager::class.java))

    private fun applied(): List<Any> {
        val homes = mutableListOf<ComponentName>()
        // Robolectric fills the homes list with the persistent preferred activities set for this
        // package; the filter list is passed in but not used.
        shadowOf(app.packageManager).getPersistentPreferredActivities(mutableListOf<IntentFilter>(), homes, app.packageName)
        // listOfNotNull drops every absent effect, so an empty list means apply changed nothing
        // observable. When all effects are present they come in the order: home activities, SMS
        // grant, restrictions no longer active, Chrome bundle.
        return listOfNotNull(
            homes.takeIf { it.isNotEmpty() },
            "sms".takeIf { dpm.isPermissionGranted(app.packageName, Manifest.permission.SEND_SMS) },
            Policies.RESTRICTIONS.filterNot { it in Policies.activeRestrictions(app) }.takeIf { it.isNotEmpty() },
            dpm.getApplicationRestrictions(ChromePolicies.CHROME).takeIf { !it.isEmpty },
        )
    }

    @Test
    fun applyMakesThePolicyCallsOnlyAsOwnerOfAnUnreleasedPhone() {
        // Every restriction starts switched on, so the "cleared" entry shows which ones apply
        // turned off.
        Policies.RESTRICTIONS.forEach { shadowOf(app.getSystemService(UserManager::class.java)).setUserRestriction(Process.myUserHandle(), it, true) }
        ConfigStore.update(app, "test") { it.copy(setupComplete = true) }
        Policies.apply(app, "not owner")
        assertEquals(emptyList<Any>(), applied())
        dpm.setDeviceOwner(FocusAdminReceiver.component(app))
        ConfigStore.update(app, "test") { it.copy(released = true) }
        Policies.apply(app, "released")
        assertEquals(emptyList<Any>(), applied())

        ConfigStore.update(app, "test") { it.copy(released = false) }
        Policies.apply(app, "owner")
        // Destructuring four values needs all four effects present, including the SEND_SMS grant
        // that is skipped with _.
        val (homes, _, cleared, chrome) = applied()
        assertEquals(listOf(ComponentName(app, HomeActivity::class.java)), homes)
        // Every listed restriction must now be inactive.
        assertEquals(Policies.RESTRICTIONS, cleared)
        chrome as android.os.Bundle
        assertEquals(1, chrome.getInt("IncognitoModeAvailability"))
        assertTrue(chrome.getStringArray("URLBlocklist")!!.contains("chrome://flags"))
    }
}
