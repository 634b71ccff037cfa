/*
 * Shows a screen that lets the user take extra time in an app after its limit is hit, for the
 * package and label passed in through the intent that the companion factory builds. An eligibility
 * result is loaded on the IO dispatcher and decides what the screen shows. When it is Available,
 * the user types the configured sentence. A match starts a 30-second countdown, and only when the
 * countdown reaches zero does a button appear that asks ScreenTime to grant the extension. A grant
 * that comes back Available opens the target app and closes this screen. Any other result replaces
 * the eligibility on screen.
 */
package com.gardatix.screentime

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.gardatix.FocusLog
import com.gardatix.config.ConfigStore
import com.gardatix.launcher.AppCatalog
import com.gardatix.launcher.CalmCard
import com.gardatix.launcher.CalmScreen
import com.gardatix.launcher.CountdownRing
import com.gardatix.launcher.FocusTheme
import com.gardatix.launcher.Muted
import com.gardatix.launcher.PrimaryAction
import com.gardatix.launcher.QuietAction
import com.gardatix.launcher.calmWindow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** ExtensionActivity — type the commitment sentence, wait 30s, then take 5 more
 *  minutes. Once a day, for one app. */
class ExtensionActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        calmWindow()
        super.onCreate(savedInstanceState)
        val pkg = intent.getStringExtra(EXTRA_PKG)
        // Without a package there is nothing to check or grant, so the activity closes before any
        // content is set. A missing label falls back to the package name.
        if (pkg == null) {
            finish()
            return
        }
        val label = intent.getStringExtra(EXTRA_LABEL) ?: pkg
        val config = ConfigStore.get(this)
        setContent { FocusTheme(config.grayscale) { Screen(pkg, label, config.commitmentSentence) } }
    }

    /**
     * Finishing on stop means that leaving the screen drops the typed text and the countdown. The
     * wait cannot run in the background, and each visit starts over.
     */
    override fun onStop() {
        super.onStop()
        finish()
    }

    @Composable
    private fun Screen(pkg: String, label: String, sentence: String) {
        val scope = rememberCoroutineScope()
        // Null means the check is still running, and the screen shows "…" until it returns.
        var eligibility by remember { mutableStateOf<ExtensionCheck?>(null) }
        var typed by remember { mutableStateOf("") }
        // The 30 here matches the reset in the countdown effect and the total passed to
        // CountdownRing, so all three must change together.
        var secondsLeft by remember { mutableIntStateOf(30) }
        var busy by remember { mutableStateOf(false) }
        // This is recomputed on every recomposition from the current text. A change in its value
        // restarts the countdown effect below.
        val matches = Limits.sentenceMatches(typed, sentence)

        // Eligibility is checked up front and again when the extension is granted.
        LaunchedEffect(Unit) {
            eligibility =
                withContext(Dispatchers.IO) { ScreenTime.extensionCheck(this@ExtensionActivity, pkg) }
        }
        // Keyed on matches, so each flip cancels the running loop and resets to 30. If the text
        // stops matching with 12 seconds left, the restarted effect skips the loop and the count
        // stays at 30. Typing it correctly again waits the full 30 seconds.
        LaunchedEffect(matches) {
            secondsLeft = 30
            while (matches && secondsLeft > 0) {
                delay(1000)
                secondsLeft--
            }
        }

        CalmScreen(title = "Time's up", subtitle = label) {
            when (val e = eligibility) {
                null -> Muted("…")
                is ExtensionCheck.AlreadyUsed -> {
                    Muted(
                        "Today's extra minutes were already used" +
                            (if (e.pkg == pkg) " for this app" else " for ${labelOf(this@ExtensionActivity, e.pkg)}") +
                            ". They come back tomorrow.",
                    )
                    Spacer(Modifier.height(24.dp))
                    QuietAction("Back home") { finish() }
                }
                // In both cases there is nothing to extend, so only the way back is offered.
                ExtensionCheck.LimitNotReached, ExtensionCheck.NoLimit -> {
                    Muted("This app still has time left today.")
                    QuietAction("Back home") { finish() }
                }
                ExtensionCheck.Available -> {
                    Muted(
                        "Once a day, for one app, you can take 5 more " +
                            "minutes. Type this sentence first:",
                    )
                    CalmCard {
                        Text(
                            "“$sentence”",
                            style = MaterialTheme.typography.titleLarge.copy(
                                fontStyle = FontStyle.Italic,
                            ),
                            color = MaterialTheme.colorScheme.onSurface,
                        )
                    }
                    // An edit is kept only when Limits.acceptEdit allows the change from the old
                    // text to the new. A rejected edit leaves the field unchanged.
                    // VisualTransformation.None keeps the characters visible even though the
                    // keyboard type is Password.
                    OutlinedTextField(
                        value = typed,
                        onValueChange = { if (Limits.acceptEdit(typed, it)) typed = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("Type it here") },
                        keyboardOptions = KeyboardOptions(
                            autoCorrectEnabled = false,
                            keyboardType = KeyboardType.Password,
                        ),
                        visualTransformation = VisualTransformation.None,
                        shape = MaterialTheme.shapes.medium,
                    )
                    // The stages go in order: a character count until the sentence matches, then
                    // the ring while seconds remain, then the button.
                    when {
                        !matches -> Text(
                            "${typed.length} / ${sentence.length}",
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        secondsLeft > 0 ->
                            CountdownRing(secondsLeft, 30, "Still want them?", 140.dp)
                        else ->
                            PrimaryAction(
                                "Take my 5 minutes",
                                enabled = !busy,
                            ) {
                                // Disabling the button stops a second tap from starting another
                                // grant while the first is still pending.
                                busy = true
                                scope.launch {
                                    val result = withContext(Dispatchers.IO) {
                                        ScreenTime.grantExtension(this@ExtensionActivity, pkg)
                                    }
                                    // Only Available counts as granted. A failed launch is logged,
                                    // but the activity finishes either way.
                                    if (result == ExtensionCheck.Available) {
                                        // Open the app right away.
                                        AppCatalog.launchIntent(this@ExtensionActivity, pkg)?.let {
                                            try {
                                                startActivity(it)
                                            } catch (e: Exception) {
                                                FocusLog.e("screentime", "launch after extension failed", e, "pkg" to pkg)
                                            }
                                        }
                                        finish()
                                    } else {
                                        // For example, AlreadyUsed after another app took today's
                                        // minutes while this screen was open is shown in place.
                                        // The button is enabled again.
                                        eligibility = result
                                        busy = false
                                    }
                                }
                            }
                    }
                    QuietAction("Never mind") { finish() }
                }
            }
        }
    }

    companion object {
        private const val EXTRA_PKG = "pkg"
        private const val EXTRA_LABEL = "label"

        /**
         * The extra keys are private, so this factory is the way to build an intent the activity
         * can read.
         */
        fun intent(context: Context, pkg: String, label: String): Intent =
            Intent(context, ExtensionActivity::class.java)
                .putExtra(EXTRA_PKG, pkg)
                .putExtra(EXTRA_LABEL, label)
    }
}
