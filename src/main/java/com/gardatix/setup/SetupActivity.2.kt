/*
 * Hosts a guided setup wizard built with Jetpack Compose. The Step enum fixes the order and titles
 * of the wizard's pages, and Wizard tracks the current page as an index into that order. It hands
 * each page body a callback that jumps to any page by its Step value. Page bodies get the shared
 * config and a per-step completion map, and StatusDot turns one of those Boolean values into a
 * pill.
 */
package com.gardatix.setup

import androidx.activity.ComponentActivity
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.gardatix.config.FocusConfig

class SetupActivity : ComponentActivity() {

    /**
     * Declaration order is the wizard order, because Wizard indexes Step.entries; reordering
     * constants reorders the pages and their progress fractions.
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

    /** The guided setup wizard: a progress bar above the animated body of the current step. */
    @Composable
    private fun Wizard(config: FocusConfig, statuses: Map<Step, Boolean>) {
        val steps = remember { Step.entries }
        // This uses remember, not rememberSaveable, so a configuration change that recreates the
        // activity restarts the wizard at the first step.
        var currentIndex by remember { mutableIntStateOf(0) }
        Column {
            // The bar counts the current page as reached: with 13 steps, index 0 shows 1/13 and
            // index 12 shows a full bar.
            LinearProgressIndicator(progress = { (currentIndex + 1f) / steps.size })
            // Keying on the Step rather than the index makes each page change animate between two
            // distinct bodies.
            AnimatedContent(targetState = steps[currentIndex]) { s ->
                // The keyholder step fills the page without an outer scroll; every other step scrolls as a whole.
                if (s == Step.KEYHOLDER) {
                    Column(modifier = Modifier.fillMaxSize()) {
                        // Navigation is by Step value; indexOf always finds it, since steps holds
                        // every constant.
                        StepBody(s, config, statuses) { currentIndex = steps.indexOf(it) }
                    }
                } else {
                    Column(
                        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                    ) {
                        StepBody(s, config, statuses) { currentIndex = steps.indexOf(it) }
                    }
                }
            }
        }
    }

    /** Status pill used by the wizard cards; shows nothing while the state is unknown. */
    @Composable
    private fun StatusDot(done: Boolean?) {
        // A null status returns before any UI is emitted, so no empty space is reserved.
        done ?: return
        val colorScheme = MaterialTheme.colorScheme
        // Done uses the primary container colours and pending uses the error container colours,
        // each text with its matching "on" colour for contrast.
        Surface(
            shape = CircleShape, color = if (done) colorScheme.primaryContainer
                else colorScheme.errorContainer,
        ) {
            Text(
                if (done) "Done" else "To do", modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                style = MaterialTheme.typography.labelMedium,
                color = if (done) colorScheme.onPrimaryContainer
                else colorScheme.onErrorContainer,
            )
        }
    }
}
