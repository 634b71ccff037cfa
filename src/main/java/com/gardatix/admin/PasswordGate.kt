/*
 * Shows the wrapped admin content or a password screen, depending on whether a password is set and
 * whether the shared open state is true. PasswordScreen keeps the typed input and runs
 * verification off the UI thread. It turns each result into an error message and a lockout
 * deadline, which disables input and counts down once per second. On success the screen only
 * clears its message; the switch to the content happens only when the observed open state turns
 * true.
 */
package com.gardatix.admin

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.gardatix.codes.AdminPassword
import com.gardatix.codes.PasswordResult
import com.gardatix.launcher.Muted
import com.gardatix.launcher.CalmScreen
import com.gardatix.launcher.PrimaryAction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Blocks everything it wraps behind the admin password until it's verified.
 * Without a password set, the content is shown directly.
 */
@Composable
fun PasswordGate(title: String = "Admin", content: @Composable () -> Unit) {
    val context = LocalContext.current
    // Observing the flow means any change to the open state recomposes the gate, so closing it
    // elsewhere brings the password screen back.
    val isOpen by AdminPassword.open.collectAsStateWithLifecycle()
    // Recompute each time the gate opens or closes.
    val isSet = remember(isOpen) { AdminPassword.isSet(context) }

    // The screen appears only when a password is set and the gate is closed; otherwise the content
    // renders directly.
    if (isSet && !isOpen) {
        PasswordScreen(title = title)
    } else {
        content()
    }
}

@Composable
private fun PasswordScreen(title: String) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var input by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Epoch millis of the lockout deadline; 0 means no lockout, since the current time is always
    // past it.
    var lockedUntil by remember { mutableLongStateOf(0L) }
    // Updated by the countdown loop and after each attempt, not on every recomposition, so the
    // countdown label changes only when this is refreshed.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    val focus = remember { FocusRequester() }

    LaunchedEffect(Unit) { focus.requestFocus() }
    // Keyed on the deadline, so a new deadline cancels the old loop and starts another; the loop
    // ends once the deadline passes, which re-enables the field and button.
    LaunchedEffect(lockedUntil) {
        while (now < lockedUntil) {
            delay(1000); now = System.currentTimeMillis()
        }
    }

    val waiting = now < lockedUntil
    fun submit() {
        // Shared by the keyboard Go action and the button; busy stops a second verification from
        // starting while one is still running.
        if (busy || input.isEmpty() || waiting) return
        busy = true
        scope.launch {
            val result = withContext(Dispatchers.IO) {
                AdminPassword.verify(context, input)
            }
            // Input is cleared after every attempt, right or wrong, and the time is refreshed so
            // waiting reflects the new deadline at once.
            busy = false; input = ""; now = System.currentTimeMillis()
            when (result) {
                PasswordResult.Ok -> message = null
                is PasswordResult.Wrong -> {
                    // A deadline of 0 leaves the screen usable immediately; a future deadline
                    // starts the countdown.
                    lockedUntil = result.lockedUntil
                    message = if (result.lockedUntil > 0) "Wrong password. Wait before the next try."
                    else "Wrong password."
                }
                is PasswordResult.LockedOut -> {
                    lockedUntil = result.until
                    message = "Too many wrong passwords. Wait before the next try."
                }
            }
        }
    }

    CalmScreen(title = "GardaTix", subtitle = title) {
        Muted("Enter the admin password.")
        OutlinedTextField(
            value = input,
            onValueChange = { input = it },
            modifier = Modifier.fillMaxWidth().focusRequester(focus),
            singleLine = true,
            label = { Text("Password") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(
                autoCorrectEnabled = false,
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Go,
            ),
            keyboardActions = KeyboardActions(onGo = { submit() }),
            enabled = !waiting,
        )
        PrimaryAction(
            text = when {
                busy -> "Checking…"
                // Rounds the remaining time up: 1500 ms left gives (1500 + 999) / 1000 = 2 s, and
                // 1 ms gives 1 s, so it never shows 0 while still waiting.
                waiting -> "Wait ${((lockedUntil - now + 999) / 1000)} s"
                else -> "Open"
            },
            enabled = !busy && input.isNotEmpty() && !waiting,
            onClick = ::submit,
        )
        // The message stays until the next result replaces or clears it.
        message?.let { Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.error) }
        Muted("Forgot it? The master recovery code works here too.")
    }
}
