/*
 * Builds the first-run setup screen as a set of Compose step functions inside one activity. Each
 * step explains a stage and hands the real work to other screens. The keyholder step embeds the
 * admin settings tab, fed with live unlock-code state. The apps step links into the admin
 * activity. The owner step shows only the ADB commands the device still needs for device owner and
 * grayscale control. Screen launches that may fail go through a guarded helper.
 */
package com.gardatix.setup

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.gardatix.admin.AdminActivity
import com.gardatix.admin.Policies
import com.gardatix.admin.SettingsTab
import com.gardatix.codes.CodeManager
import com.gardatix.config.FocusConfig
import com.gardatix.launcher.CalmCard
import com.gardatix.launcher.Muted
import com.gardatix.launcher.PrimaryAction
import com.gardatix.launcher.QuietAction
import com.gardatix.launcher.SystemGrayscale

/**
 * Linear first-run path. One screen, plain steps.
 */
class SetupActivity : ComponentActivity() {

    /**
     * Callers build the launch intent here, so they never name the activity class directly.
     */
    companion object {
        fun intent(context: Context): Intent = Intent(context, SetupActivity::class.java)
    }

    /**
     * The column scope is passed in explicitly because this is not a ColumnScope extension, yet it
     * needs weight().
     */
    @Composable
    private fun KeyholderStep(scope: ColumnScope, config: FocusConfig) {
        // remember keeps one flow per step instance, so a recomposition does not call observe
        // again.
        val codesFlow = remember { CodeManager.observe(this) }
        // Collection pauses while the activity is below STARTED, so code updates arrive only while
        // the screen is visible.
        val codes by codesFlow.collectAsStateWithLifecycle()
        Muted(
            "Unlock codes go by SMS, encrypted, to the keyholder. " +
                "Set the phone number and PGP key, allow SMS, send a test " +
                "and create the master recovery code.",
        )
        with(scope) {
            // Weight 1f gives the settings tab all the vertical space left under the explanation
            // text.
            Box(Modifier.weight(1f), Alignment.TopStart) {
                SettingsTab(config, codes)
            }
        }
    }

    @Composable
    private fun AppsStep(config: FocusConfig) {
        Muted(
            "Every app starts Blocked. Mark what stays: Essential (always " +
                "available, never limited), Allowed, Gated (opens after a " +
                "short wait, a few times a day). Banking, maps and work apps " +
                "belong in Essential.",
        )
        CalmCard {
            // Both counts are read from the config passed in on each composition.
            Text("Essential: ${config.essential.size}", style = MaterialTheme.typography.bodyMedium)
            Text("Other rules: ${config.apps.size}", style = MaterialTheme.typography.bodyMedium)
        }
        PrimaryAction(
            "Choose apps",
            onClick = remember {
                { startActivity(AdminActivity.intent(this, 1)) }
            },
        )
        QuietAction(
            "Website filter lists",
            onClick = remember {
                {
                    startActivity(AdminActivity.intent(this, 2))
                }
            },
        )
    }

    @Composable
    private fun OwnerStep() {
        // The receiver component is flattened to its short package/class form, which is what dpm
        // set-device-owner takes as its argument.
        val command = "adb shell dpm set-device-owner " +
            com.gardatix.FocusAdminReceiver.component(this).flattenToShortString()
        val grantCommand = SystemGrayscale.grantCommand(this)
        // These checks are plain calls made during composition, and nothing here observes them.
        // After the user runs a command, the screen reflects it only on a later recomposition.
        val active = Policies.isDeviceOwner(this)
        val canControl = SystemGrayscale.canControl(this)
        Muted(
            "Without Device Owner, GardaTix can only hide apps from " +
                "its own list: floating windows, recents, notifications " +
                "and Settings still open them. As Device Owner it really " +
                "suspends them and locks the settings that undo it.",
        )
        if (active) {
            CalmCard { deviceOwnerNotice() }
        } else {
            CalmCard {
                Text("One ADB command:", style = MaterialTheme.typography.bodyMedium)
                Text(command, style = MaterialTheme.typography.bodySmall)
                Text("Run it from your computer, then tap Continue.")
            }
        }
        if (!canControl) {
            CalmCard {
                Text(
                    "Let GardaTix turn the gray screen on and off, so " +
                        "it happens on its own when the phone locks. Same " +
                        "computer, run once:",
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(grantCommand, style = MaterialTheme.typography.bodySmall)
                Text(
                    "Without it, the gray screen is toggled by hand from " +
                        "the Settings tab.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // Only the commands still needed are offered for copying.
        val all = listOfNotNull(
            command.takeUnless { active },
            grantCommand.takeUnless { canControl },
        )
        if (all.isNotEmpty()) {
            OutlinedButton(
                onClick = remember(all) {
                    {
                        val clipboard = getSystemService(ClipboardManager::class.java)
                        clipboard.setPrimaryClip(
                            ClipData.newPlainText("adb commands", all.joinToString(" && ")),
                        )
                        Toast.makeText(this, "Copied", Toast.LENGTH_SHORT).show()
                    }
                },
            ) { Text("Copy command") }
        }
        if (!active) {
            OutlinedButton(
                onClick = remember {
                    {
                        open(Intent(Settings.ACTION_SYNC_SETTINGS))
                    }
                },
            ) { Text("Developer options") }
        }
    }

    /**
     * runCatching turns any failure to start the activity into a short toast instead of a crash.
     */
    private fun open(intent: Intent) {
        runCatching { startActivity(intent) }
            .onFailure {
                android.widget.Toast.makeText(
                    this,
                    "Could not open this screen",
                    android.widget.Toast.LENGTH_SHORT,
                ).show()
            }
    }

}
