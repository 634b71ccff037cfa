/*
 * Shows a pause screen in front of one gated app, named by the package and label carried in the
 * launching intent, with limits taken from that app's gate settings. On entry it asks
 * Gateway.check off the main thread and then renders one of three states: no opens left, a running
 * session, or an open that is available once a countdown ends. Opening goes through Gateway.open,
 * which can still refuse. Otherwise the app's launch intent is started and the activity finishes.
 * Ending a session calls Gateway.end first, and the activity finishes itself whenever it stops.
 */
package com.gardatix.gateway

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.gardatix.FocusLog
import com.gardatix.config.ConfigStore
import com.gardatix.config.GateSettings
import com.gardatix.launcher.AppCatalog
import com.gardatix.launcher.CalmCard
import com.gardatix.launcher.CalmScreen
import com.gardatix.launcher.CountdownRing
import com.gardatix.launcher.Eyebrow
import com.gardatix.launcher.FocusTheme
import com.gardatix.launcher.Muted
import com.gardatix.launcher.PrimaryAction
import com.gardatix.launcher.QuietAction
import com.gardatix.launcher.calmWindow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The intervention shown before a gated app opens: a breathing pause, then
 * the choice to open it, go back to a running session, or end that session.
 */
class GatewayActivity : ComponentActivity() {

    companion object {
        private const val EXTRA_PKG = "pkg"
        private const val EXTRA_LABEL = "label"

        /**
         * Puts the package and label in the extras under the same keys that onCreate reads back.
         */
        fun intent(context: Context, pkg: String, label: String): Intent =
            Intent(context, GatewayActivity::class.java)
                .putExtra(EXTRA_PKG, pkg)
                .putExtra(EXTRA_LABEL, label)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        calmWindow()
        super.onCreate(savedInstanceState)
        // Without a package there is nothing to gate, so the activity closes and returns before
        // any content is set.
        val pkg = intent.getStringExtra(EXTRA_PKG) ?: run {
            finish()
            return
        }
        // A missing label falls back to the package name, so the title is never empty for lack of
        // an extra.
        val label = intent.getStringExtra(EXTRA_LABEL) ?: pkg
        val config = ConfigStore.get(this)
        // An app with no config entry, or no gate on its entry, gets default GateSettings, so the
        // countdown and limits still have values.
        val gate = config.apps[pkg]?.gate ?: GateSettings()

        setContent {
            FocusTheme(config.grayscale) {
                Screen(pkg, label, gate)
            }
        }
    }

    @Composable
    private fun Screen(pkg: String, label: String, gate: GateSettings) {
        val scope = rememberCoroutineScope()
        var check by remember { mutableStateOf<GateCheck?>(null) }
        // Starts at the configured pause and is remembered across recompositions, so redrawing
        // never restarts the countdown.
        var seconds by remember { mutableIntStateOf(gate.frictionSeconds) }
        var working by remember { mutableStateOf(false) }

        // Judge once on entry.
        LaunchedEffect(Unit) {
            // Until this returns, check stays null and the screen shows only the placeholder.
            check = withContext(Dispatchers.IO) { Gateway.check(this@GatewayActivity, pkg) }
        }
        // The pause only runs for a fresh opening; a running session is
        // managed without waiting.
        LaunchedEffect(check) {
            // Because the effect is keyed on check, it restarts whenever check changes. If go()
            // later sets NoOpensLeft, the running countdown is cancelled, and that state never
            // counts down.
            if (check !is GateCheck.Available) return@LaunchedEffect
            // Ticks once a second. With frictionSeconds of 10 the Open button unlocks after about
            // ten seconds, and with 0 the loop is skipped and it is enabled at once.
            while (seconds > 0) {
                delay(1000)
                seconds--
            }
        }

        fun go() {
            // Disables both primary buttons while an open is in flight, so a double tap cannot
            // call Gateway.open twice.
            working = true
            scope.launch {
                val result = withContext(Dispatchers.IO) {
                    Gateway.open(this@GatewayActivity, pkg)
                }
                // Gateway.open judges again at tap time. If the daily limit was reached since the
                // first check, the screen switches to the limit message instead of launching;
                // every other result launches.
                when (result) {
                    is GateCheck.NoOpensLeft -> {
                        check = result
                        working = false
                    }
                    else -> {
                        // When the package has no launch intent nothing is started, but the
                        // activity still finishes. A failed start is only logged.
                        AppCatalog.launchIntent(this@GatewayActivity, pkg)?.let {
                            try {
                                startActivity(it)
                            } catch (e: Exception) {
                                FocusLog.e("gateway", "launch failed", e, "pkg" to pkg)
                            }
                        }
                        finish()
                    }
                }
            }
        }
        // Records the end with its reason on the IO dispatcher, and only closes the screen after
        // that call returns.
        fun end(reason: String) {
            scope.launch {
                withContext(Dispatchers.IO) {
                    Gateway.end(this@GatewayActivity, pkg, reason)
                }
                finish()
            }
        }

        CalmScreen(eyebrow = "Gated app", title = label) {
            when (val state = check) {
                null -> Muted("…")
                is GateCheck.NoOpensLeft -> {
                    Muted(
                        "That was the last open for today (${state.max} per day). " +
                            "It resets at midnight."
                    )
                    Spacer(Modifier.height(24.dp))
                    QuietAction("Back home") { finish() }
                }
                is GateCheck.SessionOpen -> {
                    // Milliseconds left are floor-divided into minutes, clamped at zero, then
                    // increased by one. For example, 90,000 ms left shows 2 min, and a past end
                    // shows 1 min. The value is computed at composition time and does not tick.
                    val leftMin =
                        ((state.session.endsAt - System.currentTimeMillis()) / 60_000).coerceAtLeast(0) + 1
                    CalmCard {
                        Eyebrow("Session running")
                        Text(
                            "$leftMin min left",
                            style = MaterialTheme.typography.displaySmall,
                        )
                        Muted("Going back is free until the session ends.")
                    }
                    Spacer(Modifier.height(8.dp))
                    PrimaryAction(
                        text = "Back to $label",
                        enabled = !working,
                        onClick = { go() },
                    )
                    QuietAction("End the session now") { end("ended by user") }
                }
                is GateCheck.Available -> {
                    // Derived from the limit minus what remains. With a maximum of 5 and 3 opens
                    // left, the row reads "2 of 5 used".
                    val opensUsed = gate.maxOpensPerDay - state.opensLeft
                    Muted("Do you really need it right now?")
                    Spacer(Modifier.height(8.dp))
                    CountdownRing(
                        secondsLeft = seconds,
                        totalSeconds = gate.frictionSeconds,
                        label = if (seconds > 0) {
                            "Take a breath. Still want it after this?"
                        } else {
                            "Your choice."
                        },
                    )
                    Spacer(Modifier.height(8.dp))
                    CalmCard {
                        InfoRow("Session", "${gate.maxSessionMinutes} min, then it closes")
                        InfoRow("Opens today", "$opensUsed of ${gate.maxOpensPerDay} used")
                    }
                    // The button is enabled only once seconds is exactly zero and no open is in
                    // progress.
                    PrimaryAction(
                        text = when {
                            seconds > 0 -> "Wait ${seconds}s"
                            else -> "Open $label"
                        },
                        enabled = seconds == 0 && !working,
                        onClick = { go() },
                    )
                    // Leaves without calling Gateway, so nothing is recorded for this visit.
                    QuietAction("Not now") { finish() }
                }
            }
        }
    }

    @Composable
    private fun InfoRow(label: String, value: String) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The weight lets the label take all spare width, which pushes the value to the row's
            // end.
            Text(
                text = label,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(
                text = value,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurface,
            )
        }
    }

    // Never leave the intervention on screen in the background.
    override fun onStop() {
        super.onStop()
        // Finishing here means the next tap on a gated app creates a fresh instance, with a new
        // check and a full countdown.
        finish()
    }
}
