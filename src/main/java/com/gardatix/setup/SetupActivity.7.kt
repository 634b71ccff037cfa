/*
 * Builds two steps of a setup wizard in Jetpack Compose: one shows how to make the app Device
 * Owner, and one shows a final checklist with the Activate action. OwnerStep shows the command
 * rows, can copy them to the clipboard, and adds a second card only when secure-settings access is
 * missing. ActivateStep reads the live code state, works out the list of activation problems from
 * it, and keeps the Activate button disabled until that list is empty and no activation is
 * running.
 */
package com.gardatix.setup

import androidx.activity.ComponentActivity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.gardatix.admin.activationProblems
import com.gardatix.codes.CodeManager
import com.gardatix.config.FocusConfig
import com.gardatix.launcher.CalmCard
import com.gardatix.launcher.Muted
import com.gardatix.launcher.PrimaryAction
import kotlinx.coroutines.launch

class SetupActivity : ComponentActivity() {

    /**
     * Each title is the label shown in ActivateStep's checklist, where it gets a ✓ or ✗ mark.
     */
    private enum class Step(val title: String) {
        WELCOME("Setup mode"),
        PASSWORD("Admin password"),
        HOME("Home screen"),
        USAGE("Usage access"),
        NOTIFICATIONS("Notifications"),
        VPN("Website filter"),
        BATTERY("Battery"),
        AUTOSTART("MIUI autostart"),
        ALARMS("Exact alarms"),
        KEYHOLDER("Keyholder & codes"),
        APPS("Apps"),
        OWNER("Device Owner"),
        ACTIVATE("Activate"),
    }

    @Composable
    private fun OwnerStep(device: DeviceControl) {
        // The same rows, joined with newlines, are shown on screen and copied to the clipboard, so
        // the copied text always matches the displayed text.
        val rows = deviceOwnerCommands(this)
        val clipboard = LocalClipboardManager.current
        CalmCard {
            Text("Android allows it only while the phone has no account. Nothing is erased:", style = MaterialTheme.typography.bodyMedium)
            Text("1. Settings → Accounts: remove every account (Google…). On MIUI also Settings → Xiaomi account → Sign out (it asks for the Xiaomi password).", style = MaterialTheme.typography.bodyMedium)
            Text("2. Connect to a computer with USB debugging on and run:", style = MaterialTheme.typography.bodyMedium)
            Text(rows.joinToString("\n"), fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
            Text("3. Add the accounts back.", style = MaterialTheme.typography.bodyMedium)
        }
        // This card appears only while the permission is missing, so it disappears after the grant
        // command has been run.
        if (device.canWriteSecureSettings.not()) {
            CalmCard {
                Text("For whole-phone grayscale, GardaTix also needs permission to change the colour filter. Run once:", style = MaterialTheme.typography.bodyMedium)
                Text(device.grantCommand, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
            }
        }
        OutlinedButton(onClick = { clipboard.setText(AnnotatedString(rows.joinToString("\n"))) }) {
            // The label follows the row count: two rows give "Copy the commands" and one row gives
            // "Copy the command".
            Text(if (rows.size > 1) "Copy the commands" else "Copy the command")
        }
    }

    @Composable
    private fun ActivateStep(cfg: FocusConfig, statuses: Map<Step, Boolean>, onJump: (Step) -> Unit) {
        val scope = rememberCoroutineScope()
        // The flow is wrapped in remember so that recomposition does not create a new flow and
        // restart collection.
        val codesFlow = remember { CodeManager.observe(this) }
        val codes by codesFlow.collectAsStateWithLifecycle()
        // Recomputed whenever the activity resumes, the config changes or the codes change.
        val problems = remember(resumes, cfg, codes) { activationProblems(this, codes) }
        var activating by remember { mutableStateOf(false) }

        CalmCard {
            // Every step is a button that calls onJump, so the user can go back to any step marked
            // ✗ and finish it.
            statuses.forEach { (step, done) ->
                TextButton(onClick = { onJump(step) }) {
                    Text(if (done) "✓ ${step.title}" else "✗ ${step.title}")
                }
            }
        }

        // Released takes priority over setupComplete, and the problem list and the button appear
        // only when neither flag is set.
        if (cfg.released) {
            Muted("This phone was released. Nothing is enforced.")
        } else if (cfg.setupComplete) {
            Muted("GardaTix is active.")
        } else {
            Muted("dev build: Activate suspends apps but applies no restrictive policies.")
            for (problem in problems) {
                Text(
                    "✗ $problem",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            PrimaryAction(
                if (activating) "Activating…" else "Activate",
                problems.isEmpty() && !activating,
                {
                    // The flag is set before the coroutine starts, so the button is disabled at
                    // once and a second tap cannot start activate() twice.
                    activating = true
                    scope.launch {
                        activate()
                        // The flag is cleared only after activate() returns, and the button text
                        // then changes from "Activating…" back to "Activate".
                        activating = false
                    }
                },
            )
        }
    }

}
