/*
 * Guides the user through a fixed sequence of setup steps and ends with a checklist and an
 * Activate button that tries to put the device into its enforced mode. The Step values supply the
 * checklist labels. The settings helpers open system pages, falling back or showing a toast when a
 * page is missing. ActivateStep runs its checks on a background coroutine, saves setup-complete
 * and closes the activity only when no problem was collected, and otherwise just logs the problems
 * and stays open.
 */
package com.gardatix.setup

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.gardatix.FocusLog
import com.gardatix.config.FocusConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SetupActivity : ComponentActivity() {

    companion object {
        fun intent(context: Context): Intent = Intent(context, SetupActivity::class.java)
    }

    /**
     * Each title is the label shown for that step's row in the activation checklist.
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

    // ── Settings shortcuts ─────────────────────────────────────────────────

    private fun usageAccessIntent(): Intent {
        // The package-scoped form jumps straight to this app's entry; if no activity resolves it,
        // the generic usage-access list is opened instead.
        val pkg = Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS, Uri.parse("package:$packageName"))
        return if (pkg.resolveActivity(packageManager) != null) pkg else
            Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
    }

    /**
     * Any failure from startActivity, for example no activity for the intent, is logged and shown
     * as a short toast instead of crashing setup.
     */
    private fun open(intent: Intent) {
        try { startActivity(intent) }
        catch (e: Exception) {
            FocusLog.w("setup", "could not open settings page", "intent" to intent.toString(), "error" to e.message)
            Toast.makeText(this, "Not available on this phone", Toast.LENGTH_SHORT).show()
        }
    }

    @Composable
    private fun ActivateStep(
        config: FocusConfig,
        checks: Map<Step, Boolean?>,
        restart: (Step) -> Unit,
    ) {
        // Remembered across recompositions; while true the Activate button is disabled, so a
        // second run cannot start during the first.
        var activating by remember { mutableStateOf(false) }
        val scope = rememberCoroutineScope()

        // One row per setup step; tapping a row jumps back to that step.
        CalmCard {
            // WELCOME and ACTIVATE are not checks, so they get no row; rows follow the map's
            // iteration order.
            checks.filterKeys { it != Step.WELCOME && it != Step.ACTIVATE }.forEach { (step, ok) ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { restart(step) }
                        .padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(step.title, modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyLarge)
                    Text(
                        when (ok) {
                            // A checks value of true shows a tick, false shows "to do", and null
                            // means the step has not been checked yet.
                            true -> "\u2713"
                            false -> "to do"
                            null -> "check"
                        },
                        color = when (ok) {
                            true -> MaterialTheme.colorScheme.primary
                            false -> MaterialTheme.colorScheme.error
                            null -> MaterialTheme.colorScheme.onSurfaceVariant
                        },
                        style = MaterialTheme.typography.labelLarge)
                }
            }
        }

        CalmCard {
            Button(
                onClick = {
                    activating = true
                    scope.launch(Dispatchers.IO) {
                        // Reloads the stored config here, shadowing the parameter, so activation
                        // uses current saved values rather than those captured at composition.
                        val config = Prefs.get(this@SetupActivity)
                        // Every problem message is appended here; a single entry is enough to
                        // block completion.
                        val found = mutableListOf<String>()
                        var hasOwner = false
                        // Starts from the cached root flag; a successful reprobe can only raise it
                        // to true, never clear it.
                        var root = RootShell.isRooted
                        // Without complete keyholder data nothing else is probed, so the
                        // completion log in that case would report deviceOwner as false.
                        if (!KeyholderData.isIdentity(config)) {
                            found += "Keyholder data is incomplete"
                        } else {
                            hasOwner = Policy.isDeviceOwner(this@SetupActivity)
                            if (RootShell.reprobe()) root = true
                            // At least one enforcement route, Device Owner or root, is required
                            // before anything is installed or applied.
                            if (!hasOwner && !root) {
                                found += "Device Owner is not ready, and no root"
                            } else {
                                if (hasOwner) {
                                    // A null exception message falls back to a fixed text, so
                                    // every failure still adds one entry to the list.
                                    try { DeviceAccess.install(this@SetupActivity) }
                                    catch (e: Exception) { found += e.message ?: "Could not hand off Device Owner" }
                                }
                                if (!root) {
                                    if (!hasOwner
                                        !== !Policy.isDeviceOwner(this@SetupActivity)) {
                                        found += "Device Owner handoff changed during activation"
                                    }
                                }
                                // Policy is applied even if the install step above added a
                                // problem; both failures are then collected.
                                try { Controller.applyPolicy(this@SetupActivity) }
                                catch (e: Exception) { found += e.message ?: "Controller did not apply" }
                            }
                        }
                        // Re-enables the button before the outcome is handled, so a blocked run
                        // can be retried straight away.
                        activating = false
                        if (found.isEmpty()) {
                            // The completion flag is saved before the toast and finish; finish
                            // runs on the UI thread because this coroutine runs on the IO
                            // dispatcher.
                            Prefs.setSetupComplete(this@SetupActivity)
                            FocusLog.i("setup", "setup completed", "deviceOwner" to hasOwner, "rooted" to root)
                            runOnUiThread {
                                Toast.makeText(
                                    this@SetupActivity, "Activated", Toast.LENGTH_LONG).show()
                                finish()
                            }
                        } else {
                            // Problems are only logged; the activity stays open on the checklist.
                            FocusLog.w("setup", "activation blocked", "problems" to found)
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled = !activating,
            ) {
                Text("Activate", style = MaterialTheme.typography.labelLarge)
            }
        }
    }

}
