/*
 * Two Compose steps of the setup wizard: one creates or changes the admin password, the other asks
 * the system to make GardaTix the default home app. The password step reads whether a password
 * exists inside a remember keyed on resumes. The home step increments resumes when the system
 * screen returns, which makes that read run again. Saving checks the password rules again inside a
 * coroutine before storing it. The home step tries the role request first and opens the settings
 * screens when no request is available, launching it throws, or the app is still not the default
 * afterwards.
 */
package com.gardatix.setup

import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import com.gardatix.FocusLog
import com.gardatix.admin.Policies
import com.gardatix.codes.AdminPassword
import com.gardatix.codes.PasswordRules
import com.gardatix.launcher.CalmCard
import com.gardatix.launcher.DefaultHome
import com.gardatix.launcher.Muted
import com.gardatix.launcher.PrimaryAction
import kotlinx.coroutines.launch

/**
 * Full-screen setup wizard.
 */
class SetupActivity : ComponentActivity() {

        @Composable
        private fun PasswordStep() {
                // This scope belongs to the composition, so a save coroutine started here is
                // cancelled if the step leaves the composition.
                val scope = rememberCoroutineScope()
                // Re-read whenever resumes changes, so a newly saved password is picked up.
                val passwordSet = remember(resumes) { AdminPassword.isSet(this@SetupActivity) }
                // Starts false, so when a password already exists the summary card is shown first
                // and the form opens only after "Change password".
                var editing by remember { mutableStateOf(false) }
                var password by remember { mutableStateOf("") }
                var confirm by remember { mutableStateOf("") }
                var saving by remember { mutableStateOf(false) }
                // Lets the summary card appear right after a save, because passwordSet is
                // recomputed only when resumes changes, not when a password is stored.
                var saved by remember { mutableStateOf(false) }

                Muted(
                        "This password opens the admin panel and setup mode (long-press the clock on the " +
                                "home screen). Keep it to yourself. If you forget it, the master recovery code opens them too."
                )
                // Example: with no stored password, passwordSet and saved are false, so the form
                // shows. After a save, saved is true and editing is false, so the card shows.
                // Pressing "Change password" reopens the form with the earlier text still in both
                // fields, because they are never cleared.
                if ((passwordSet || saved) && !editing) {
                        CalmCard { Text("An admin password is set.") }
                        OutlinedButton(onClick = { editing = true }) { Text("Change password") }
                } else {
                        OutlinedTextField(
                                value = password,
                                onValueChange = { password = it },
                                label = { Text("New password") },
                                singleLine = true,
                                visualTransformation = PasswordVisualTransformation(),
                                keyboardOptions =
                                        KeyboardOptions(
                                                autoCorrectEnabled = false,
                                                keyboardType = KeyboardType.Password
                                        ),
                                modifier = Modifier.fillMaxWidth()
                        )
                        OutlinedTextField(
                                value = confirm,
                                onValueChange = { confirm = it },
                                label = { Text("Confirm password") },
                                singleLine = true,
                                visualTransformation = PasswordVisualTransformation(),
                                keyboardOptions =
                                        KeyboardOptions(
                                                autoCorrectEnabled = false,
                                                keyboardType = KeyboardType.Password
                                        ),
                                modifier = Modifier.fillMaxWidth()
                        )
                        // Recomputed from the current text on every recomposition. Null means the
                        // pair is acceptable, and that same value drives both the error message
                        // and the button's enabled state.
                        val problem = PasswordRules.problem(password, confirm)
                        // The message stays hidden until both fields have text, so an untouched
                        // form shows no error, but the button stays disabled whenever problem is
                        // non-null.
                        if (password.isNotEmpty() && confirm.isNotEmpty() && problem != null) {
                                Text(
                                        problem,
                                        color = MaterialTheme.colorScheme.error,
                                        style = MaterialTheme.typography.bodyMedium
                                )
                        }
                        PrimaryAction(
                                if (saving) "Saving…" else "Save password",
                                enabled = problem == null && !saving,
                                onClick = {
                                        saving = true
                                        scope.launch {
                                                // Validation runs again on the values read when the
                                                // coroutine runs. If they now fail, nothing is
                                                // stored and only saving is reset.
                                                if (PasswordRules.problem(password, confirm) == null) {
                                                        AdminPassword.set(this@SetupActivity, password)
                                                        saved = true
                                                        editing = false
                                                }
                                                // Reset on both the stored and the rejected path, so
                                                // the button becomes enabled again.
                                                saving = false
                                        }
                                }
                        )
                }
        }

        @Composable
        private fun HomeStep() {
                // The callback runs whenever the launched screen returns. It ignores the result
                // code and judges success only by asking DefaultHome again.
                val requestRole =
                        rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
                                // Bumping resumes makes remember blocks keyed on it, such as
                                // passwordSet, read their values again.
                                resumes++
                                if (!DefaultHome.isDefault(this@SetupActivity)) {
                                        // Cancelled or declined — fall back to the settings screens.
                                        open(DefaultHome.settingsIntent(this@SetupActivity))
                                }
                        }

                Muted(
                        "GardaTix replaces the usual home screen: the Home button has to " +
                                "bring you to it."
                )
                // Being device owner only adds an explanatory card; the button follows the same
                // path either way.
                val owner = Policies.isDeviceOwner(this@SetupActivity)
                if (owner) {
                        CalmCard { Text("Since GardaTix is the device owner, it can set itself on its own.") }
                }
                CalmCard { Text("On the next screen, choose GardaTix as the home app.") }
                PrimaryAction(
                        "Make GardaTix the home screen",
                        onClick = {
                                val request = DefaultHome.roleRequestIntent(this@SetupActivity)
                                if (request != null) {
                                        try {
                                                requestRole.launch(request)
                                                // A successful launch returns here, so the settings
                                                // fallback below runs only when roleRequestIntent
                                                // gives null or launch throws.
                                                return@PrimaryAction
                                        } catch (e: Exception) {
                                                // The failure is only logged; control then falls
                                                // through to the settings intent, so the user still
                                                // gets a way to pick the home app.
                                                FocusLog.w(
                                                        "setup",
                                                        "home role request failed",
                                                        "error" to e.message
                                                )
                                        }
                                }
                                open(DefaultHome.settingsIntent(this@SetupActivity))
                        }
                )
        }

}
