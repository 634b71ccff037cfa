/*
 * Builds the first-run setup steps as composables, each explaining a permission and offering a
 * button that requests it or opens the matching system settings screen. Every step bumps the
 * shared resumes counter once its action has finished, whether that is a permission answer, a
 * returned consent screen or a checkbox toggle. Only the autostart step keeps its own result,
 * since the system cannot report it.
 */
package com.gardatix.setup

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.gardatix.compat.RomCompat
import com.gardatix.dns.FilterVpnService
import com.gardatix.launcher.CalmCard
import com.gardatix.launcher.Muted
import com.gardatix.launcher.PrimaryAction

class SetupActivity : ComponentActivity() {

    companion object {
        /**
         * Returns an explicit intent, so callers can start this screen without referring to the
         * class directly.
         */
        fun intent(context: Context): Intent = Intent(context, SetupActivity::class.java)
    }

    @Composable
    private fun NotificationStep() {
        // The launcher is registered during composition, and rememberLauncherForActivityResult
        // keeps the same registration across recompositions.
        val launcher = rememberLauncherForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { granted ->
            resumes++
            if (!granted) {
                // A denial sends the user to this app's own notification settings page, identified
                // by its package name, where the permission can still be turned on.
                open(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, packageName))
            }
        }
        Muted("GardaTix warns at 80 % of a daily limit and shows that the website filter is running.")
        PrimaryAction("Allow notifications") {
            launcher.launch("android.permission.POST_NOTIFICATIONS")
        }
    }

    @Composable
    private fun VpnStep() {
        val launcher = rememberLauncherForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) {
            resumes++
            FilterVpnService.start(this)
        }
        Muted(
            "Adult, gambling and other websites are filtered by a local VPN that only looks at " +
                "website names (DNS). Nothing leaves the phone except normal DNS questions to " +
                "Cloudflare's family filter."
        )
        CalmCard {
            Text("A key icon appears in the status bar while the filter is running. Turning it off " +
                "stops filtering instantly - there is no hidden kill switch.")
        }
        PrimaryAction("Allow the website filter") {
            // prepare returns null when the user has already accepted this app as the VPN, so the
            // service starts at once. Otherwise the returned intent shows the system consent
            // screen, and the service is started when that screen returns.
            val intent = VpnService.prepare(this)
            if (intent == null) {
                FilterVpnService.start(this)
                resumes++
            } else {
                launcher.launch(intent)
            }
        }
    }

    @Composable
    private fun AutostartStep() {
        // Starts from the stored flag so the box stays ticked when the step is shown again, and
        // remember keeps the local value across recompositions.
        var confirmed by remember { mutableStateOf(SetupFlags.autostartConfirmed(this)) }
        Muted(
            "MIUI kills apps it does not know after a reboot unless autostart is allowed. " +
                "It cannot be checked from the app."
        )
        CalmCard {
            Text(
                "On the next screen: allow GardaTix under Autostart, set battery to " +
                    "'No restrictions', then lock the app in recents."
            )
        }
        PrimaryAction("Open autostart settings") {
            // When no autostart settings intent is returned, the button does nothing.
            RomCompat.autostartSettingsIntent()?.let(::open)
        }
        Row(
            modifier = Modifier.clickable {
                // The whole row handles the toggle and saves it at once, so tapping the label
                // works too. The checkbox gets a null handler and only shows the state.
                confirmed = !confirmed
                SetupFlags.setAutostartConfirmed(this, confirmed)
                resumes++
            },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Checkbox(checked = confirmed, onCheckedChange = null)
            Spacer(Modifier.width(8.dp))
            Text("I did all three", style = MaterialTheme.typography.bodyLarge)
        }
    }
}
