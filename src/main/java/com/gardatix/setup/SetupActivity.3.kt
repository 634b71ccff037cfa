/*
 * Drives a guided, step-by-step setup screen whose steps are the constants of a private enum, each
 * paired with a title. StepBody maps the current step to the composable that renders it, and the
 * caller supplies a map of per-step completion flags. Three permission steps share SimpleStep,
 * which switches between a done view and an instruction view based on that flag. Only the final
 * activation step receives the whole status map and a callback for jumping to another step.
 */
package com.gardatix.setup

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.gardatix.config.FocusConfig
import com.gardatix.launcher.CalmCard
import com.gardatix.launcher.Muted
import com.gardatix.launcher.PrimaryAction
import com.gardatix.launcher.QuietAction

/**
 * Guided setup that walks through the admin password, the permissions Android
 * asks for, the keyholder and the available apps, one step at a time. Every
 * step shows its own status, so a skipped step can be fixed later.
 */
class SetupActivity : ComponentActivity() {

    /**
     * Each constant couples a step with its heading text, and the same constants serve as keys of
     * the statuses map.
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

    /**
     * Pure dispatch: scope is forwarded only to KeyholderStep, and onJump only to ActivateStep.
     */
    @Composable
    private fun StepBody(
        scope: ColumnScope,
        step: Step,
        config: FocusConfig,
        statuses: Map<Step, Boolean>,
        onJump: (Step) -> Unit,
    ) {
        when (step) {
            Step.WELCOME -> Welcome(config)
            Step.PASSWORD -> PasswordStep()
            Step.HOME -> HomeStep()
            Step.USAGE -> {
                // Comparing with true makes a missing key count as not done, the same as false.
                val done = statuses[step] == true
                // Only a lambda is built here, so the settings screen opens when the button is
                // pressed, not when the step is composed.
                val onOpen = { open(usageAccessIntent()) }
                SimpleStep(done, description = "Lets GardaTix see which app is open: screen time, daily limits and the guard that sends blocked apps home all need it.", instruction = "Turn on the switch for GardaTix. On MIUI a warning appears: tick the box and press OK when the countdown ends.", actionLabel = "Open Usage access", onOpen = onOpen)
            }
            Step.NOTIFICATIONS -> NotificationStep()
            Step.VPN -> VpnStep()
            Step.BATTERY -> {
                val done = statuses[step] == true
                // The package: URI names this app's own package, so the system request targets
                // GardaTix rather than a list of all apps.
                val onOpen = { open(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName"))) }
                SimpleStep(done, description = "Android stops background apps to save battery. GardaTix has to keep running to filter websites and count screen time.", instruction = "Answer Allow on the next screen.", actionLabel = "Allow running in background", onOpen = onOpen)
            }
            Step.AUTOSTART -> AutostartStep()
            Step.ALARMS -> {
                val done = statuses[step] == true
                // Built the same way as the battery request: a settings action plus this app's
                // package URI.
                val onOpen = { open(Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:$packageName"))) }
                SimpleStep(done, description = "Gateway sessions end on the minute thanks to exact alarms.", instruction = "Turn on \"Allow setting alarms and reminders\" for GardaTix.", actionLabel = "Open alarm settings", onOpen = onOpen)
            }
            Step.KEYHOLDER -> KeyholderStep(scope, config)
            Step.APPS -> AppsStep(config)
            Step.OWNER -> OwnerStep()
            // The activation step gets the full status map and onJump, so it can show every step's
            // state and send the user back to one.
            Step.ACTIVATE -> ActivateStep(config, statuses, onJump)
        }
    }

    @Composable
    private fun Welcome(config: FocusConfig) {
        Muted("This goes through everything GardaTix needs, one step at a time: a password for you, the permissions Android asks for, the keyholder who receives unlock codes, and the apps that stay available.")
        Muted("Each step checks itself. Skip what you cannot do now and come back later from Admin → Status → Setup mode.")
        // The card appears only when config.setupComplete is already true, so a first run shows
        // just the two introductory lines.
        if (config.setupComplete) {
            CalmCard {
                Text("Setup ran before. You can walk through it again or jump straight to the admin app.", style = MaterialTheme.typography.bodyMedium)
            }
        }
    }

    /** Steps that are a single Open-settings action and one sentence of explanation. */
    @Composable
    private fun SimpleStep(done: Boolean, description: String, instruction: String, actionLabel: String, onOpen: () -> Unit) {
        Muted(description)
        // Both branches call the same onOpen. A finished step still lets the user reopen the
        // setting, but through a quieter button, while an unfinished step shows the instruction
        // and a primary button.
        if (done) {
            CalmCard { Text("Done.", style = MaterialTheme.typography.titleMedium) }
            QuietAction(actionLabel, onOpen)
        } else {
            CalmCard { Text(instruction, style = MaterialTheme.typography.bodyMedium) }
            PrimaryAction(actionLabel, onClick = onOpen)
        }
    }

}
