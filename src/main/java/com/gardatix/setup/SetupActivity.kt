/*
 * Decides which setup screen to show and which wizard steps a device needs, and where to resume.
 * onCreate watches the stored config and, once the password gate opens and a config has loaded,
 * hands it to Gated. Gated shows only the unlock card while enforcement is on and no admin session
 * is open, and otherwise shows the wizard. steps() filters the Step list for this device, status()
 * checks each step live against the system, and startIndex() combines both with the stored last
 * step to choose the opening page. The wizard and the composables of its steps follow.
 */
package com.gardatix.setup

import android.Manifest
import android.app.AlarmManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.gardatix.FocusAdminReceiver
import com.gardatix.FocusLog
import com.gardatix.admin.AdminActivity
import com.gardatix.admin.Policies
import com.gardatix.admin.PasswordGate
import com.gardatix.admin.SettingsTab
import com.gardatix.admin.UnlockCard
import com.gardatix.admin.activationProblems
import com.gardatix.codes.AdminPassword
import com.gardatix.codes.AdminSession
import com.gardatix.codes.CodeManager
import com.gardatix.codes.PasswordRules
import com.gardatix.compat.RomCompat
import com.gardatix.config.ConfigStore
import com.gardatix.config.FocusConfig
import com.gardatix.dns.FilterVpnService
import com.gardatix.launcher.CalmCard
import com.gardatix.launcher.DefaultHome
import com.gardatix.launcher.ForegroundGuard
import com.gardatix.launcher.FocusTheme
import com.gardatix.launcher.Muted
import com.gardatix.launcher.PrimaryAction
import com.gardatix.launcher.QuietAction
import com.gardatix.launcher.SystemGrayscale
import com.gardatix.launcher.calmWindow
import kotlinx.coroutines.launch

/**
 * Guided setup that walks through the admin password, the permissions Android
 * asks for, the keyholder and the available apps, one step at a time. Every
 * step shows its own status, so a skipped step can be fixed later.
 */
class SetupActivity : ComponentActivity() {

    companion object {
        /**
         * Returns an explicit intent, so callers can start this screen without referring to the
         * class directly.
         */
        fun intent(context: Context): Intent = Intent(context, SetupActivity::class.java)
    }

    /**
     * Declaration order is the wizard order; startIndex matches the stored step by its enum name,
     * so renaming an entry loses that saved position. Each constant couples a step with its
     * heading text, and the same constants serve as keys of the statuses map; each title is the
     * label shown in ActivateStep's checklist, where it gets a ✓ or ✗ mark.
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

    override fun onCreate(savedInstanceState: Bundle?) {
        calmWindow()
        super.onCreate(savedInstanceState)
        // The flow is obtained once per onCreate, outside setContent, so recomposition never
        // subscribes again.
        val configFlow = ConfigStore.observe(this)
        setContent {
            val config by configFlow.collectAsStateWithLifecycle()
            FocusTheme(grayscale = config?.grayscale == true) {
                Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    PasswordGate("Setup") {
                        // Until the config has loaded, the gate's content stays empty.
                        val cfg = config ?: return@PasswordGate
                        Gated(cfg)
                    }
                }
            }
        }
    }

    // Bumped on every resume.
    internal var resumes by mutableIntStateOf(0)
    override fun onResume() {
        super.onResume()
        resumes++
    }

    @Composable
    private fun Gated(cfg: FocusConfig) {
        val until by AdminSession.until.collectAsStateWithLifecycle()
        // remember keeps one flow across recompositions instead of creating one on every pass.
        val codeFlow = remember { CodeManager.observe(this) }
        val codeState by codeFlow.collectAsStateWithLifecycle()
        // Enforcing with no open admin session: only the unlock card is shown.
        if (cfg.enforcing && System.currentTimeMillis() >= until) {
            Column(
                Modifier.safeDrawingPadding().padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                UnlockCard(cfg, codeState, System.currentTimeMillis())
            }
            return
        }
        Wizard(cfg)
    }

    // The steps this device needs: notifications only on API 33+, the autostart
    // card only on MIUI, and the exact-alarm step only on API 31–32.
    private fun steps(): List<Step> = Step.entries.filter {
        // filter keeps the declaration order, so skipped steps simply drop out and their
        // neighbours close up.
        when (it) {
            Step.NOTIFICATIONS -> Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            Step.AUTOSTART -> RomCompat.isMiui
            Step.ALARMS -> Build.VERSION.SDK_INT in Build.VERSION_CODES.S..Build.VERSION_CODES.S_V2
            else -> true
        }
    }

    /**
     * true means done and false means not done. null means there is nothing to check, as with
     * WELCOME or an unconfirmed autostart, which the system cannot report.
     */
    private fun status(step: Step, cfg: FocusConfig): Boolean? = when (step) {
        Step.WELCOME -> null
        Step.PASSWORD -> AdminPassword.isSet(this)
        Step.HOME -> DefaultHome.isDefault(this)
        Step.USAGE -> ForegroundGuard.hasUsageAccess(this)
        Step.NOTIFICATIONS -> Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            granted(Manifest.permission.POST_NOTIFICATIONS)
        // VpnService.prepare returns null once the user has already given VPN consent to this app.
        Step.VPN -> VpnService.prepare(this) == null
        Step.BATTERY -> Policies.isIgnoringBatteryOptimizations(this)
        // Only the user's own confirmation marks this step, so it is never false.
        Step.AUTOSTART -> if (SetupFlags.autostartConfirmed(this)) true else null
        Step.ALARMS ->
            Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                getSystemService(AlarmManager::class.java).canScheduleExactAlarms()
        // Delivery works, SMS may be sent, and a master code exists.
        Step.KEYHOLDER -> CodeManager.deliveryProblems(this).isEmpty() &&
            granted(Manifest.permission.SEND_SMS) &&
            CodeManager.state(this).master != null
        Step.APPS -> cfg.apps.isNotEmpty() || cfg.essential.isNotEmpty()
        Step.OWNER -> Policies.isDeviceOwner(this)
        Step.ACTIVATE -> cfg.setupComplete
    }

    private fun granted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    // Where to resume: with no stored step and no step already done, start at the
    // beginning; otherwise the first step from the stored one on that isn't done.
    private fun startIndex(steps: List<Step>, cfg: FocusConfig): Int {
        // This is -1 when no step is stored or the stored name isn't in this device's list, such
        // as AUTOSTART after the MIUI filter drops it.
        val stored = steps.indexOfFirst { it.name == SetupFlags.lastStep(this) }
        val anyDone = steps.any { it != Step.WELCOME && status(it, cfg) == true }
        if (stored < 0 && !anyDone) return 0
        // For example, if the stored step is at index 4 and steps 4 and 5 are done, this returns
        // 6; with no stored step but HOME done, the search starts at 0 and returns PASSWORD if
        // that is unset.
        val from = maxOf(stored, 0)
        return (from..steps.lastIndex).firstOrNull {
            steps[it] != Step.WELCOME && status(steps[it], cfg) != true
        } ?: steps.lastIndex // everything already done — park on the last step
    }

    /*
     * The wizard itself. The Step enum fixes the order and titles of the wizard's pages, and Wizard
     * tracks the current page as an index into this device's steps. It hands each page body a
     * callback that jumps to any page by its Step value. Page bodies get the shared config and a
     * per-step completion map, and StatusDot turns one of those Boolean values into a pill.
     */
    /** The guided setup wizard: a progress bar above the animated body of the current step. */
    @Composable
    private fun Wizard(config: FocusConfig) {
        val steps = remember { steps() }
        // Live statuses, read again on every resume; a step with nothing to check counts as not done.
        val statuses = remember(resumes, config) { steps.associateWith { status(it, config) == true } }
        // This uses remember, not rememberSaveable, so a configuration change that recreates the
        // activity reopens the wizard at startIndex.
        var currentIndex by remember { mutableIntStateOf(startIndex(steps, config)) }
        // The page is stored whenever it changes, so startIndex can resume there.
        LaunchedEffect(currentIndex) { SetupFlags.setLastStep(this@SetupActivity, steps[currentIndex].name) }
        Column {
            // The bar counts the current page as reached: with 13 steps, index 0 shows 1/13 and
            // index 12 shows a full bar.
            LinearProgressIndicator(progress = { (currentIndex + 1f) / steps.size })
            // The page's title and status pill between Back and Continue; Continue also skips a
            // step that cannot be done now.
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = { currentIndex-- }, enabled = currentIndex > 0) { Text("Back") }
                Text(steps[currentIndex].title, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                StatusDot(status(steps[currentIndex], config))
                TextButton(onClick = { currentIndex++ }, enabled = currentIndex < steps.lastIndex) { Text("Continue") }
            }
            // Keying on the Step rather than the index makes each page change animate between two
            // distinct bodies.
            AnimatedContent(targetState = steps[currentIndex]) { s ->
                // The keyholder step fills the page without an outer scroll; every other step scrolls as a whole.
                if (s == Step.KEYHOLDER) {
                    Column(modifier = Modifier.fillMaxSize()) {
                        // Navigation is by Step value; indexOf always finds it, since statuses holds
                        // only these steps.
                        StepBody(this, s, config, statuses) { currentIndex = steps.indexOf(it) }
                    }
                } else {
                    Column(
                        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                    ) {
                        StepBody(this, s, config, statuses) { currentIndex = steps.indexOf(it) }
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

    /*
     * StepBody maps the current step to the composable that renders it, and the caller supplies a
     * map of per-step completion flags. Three permission steps share SimpleStep, which switches
     * between a done view and an instruction view based on that flag. Only the final activation
     * step receives the whole status map and a callback for jumping to another step.
     */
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

    /*
     * Two steps: one creates or changes the admin password, the other asks the system to make
     * GardaTix the default home app. The password step reads whether a password exists inside a
     * remember keyed on resumes. The home step increments resumes when the system screen returns,
     * which makes that read run again, and so does savePassword. Saving checks the password rules
     * again inside a coroutine before storing it. The home step tries the role request first and
     * opens the settings screens when no request is available, launching it throws, or the app is
     * still not the default afterwards.
     */
        @Composable
        private fun PasswordStep() {
                // This scope belongs to the composition, so a save coroutine started here is
                // cancelled if the step leaves the composition.
                val scope = rememberCoroutineScope()
                // Re-read whenever resumes changes, so a newly saved password is picked up.
                val passwordSet = remember(resumes) { AdminPassword.isSet(this@SetupActivity) }
                // Starts false, so when a password already exists the summary card is shown first
                // and the form opens only after "Change password".
                // The states themselves are kept too, so savePassword can write them.
                val editingState = remember { mutableStateOf(false) }
                val passwordState = remember { mutableStateOf("") }
                val confirmState = remember { mutableStateOf("") }
                val savingState = remember { mutableStateOf(false) }
                var editing by editingState
                var password by passwordState
                var confirm by confirmState
                var saving by savingState
                // Lets the summary card appear right after a save, even before passwordSet is
                // recomputed on the next resumes change.
                val savedState = remember { mutableStateOf(false) }
                var saved by savedState

                Muted(
                        "This password opens the admin panel and setup mode (long-press the clock on the " +
                                "home screen). Keep it to yourself. If you forget it, the master recovery code opens them too."
                )
                // Example: with no stored password, passwordSet and saved are false, so the form
                // shows. After a save, saved is true and editing is false, so the card shows.
                // Pressing "Change password" reopens the form with both fields empty, because
                // savePassword clears them.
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
                                                        savePassword(this@SetupActivity, passwordState, confirmState, savingState, savedState, editingState)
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
                if (Policies.isDeviceOwner(this@SetupActivity)) {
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

    /*
     * Permission steps, each explaining a permission and offering a button that requests it or
     * opens the matching system settings screen. Every step bumps the shared resumes counter once
     * its action has finished, whether that is a permission answer, a returned consent screen or a
     * checkbox toggle. Only the autostart step keeps its own result, since the system cannot report
     * it.
     */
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
            launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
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

    /*
     * Steps that explain a stage and hand the real work to other screens. The keyholder step embeds
     * the admin settings tab, fed with live unlock-code state. The apps step links into the admin
     * activity. The owner step shows only the ADB commands the device still needs for device owner
     * and grayscale control.
     */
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
            FocusAdminReceiver.component(this).flattenToShortString()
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
        val needed = listOfNotNull(
            command.takeUnless { active },
            grantCommand.takeUnless { canControl },
        )
        if (needed.isNotEmpty()) {
            OutlinedButton(
                onClick = remember(needed) {
                    {
                        val clipboard = getSystemService(ClipboardManager::class.java)
                        clipboard.setPrimaryClip(
                            ClipData.newPlainText("adb commands", needed.joinToString(" && ")),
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
            ) { ComposableSingletonsSetupActivityKt.getOpenAccountsLabel()(this) }
        }
    }

    /*
     * The final checklist with the Activate action. ActivateStep reads the live code state, works
     * out the list of activation problems from it, and keeps the Activate button disabled until
     * that list is empty and no activation is running.
     */
    @Composable
    private fun ActivateStep(cfg: FocusConfig, statuses: Map<Step, Boolean>, onJump: (Step) -> Unit) {
        val scope = rememberCoroutineScope()
        // The flow is wrapped in remember so that recomposition does not create a new flow and
        // restart collection.
        val codesFlow = remember { CodeManager.observe(this) }
        val codes by codesFlow.collectAsStateWithLifecycle()
        // Recomputed whenever the activity resumes, the config changes or the codes change.
        val problems = remember(resumes, cfg, codes) { activationProblems(this, codes) }
        val activatingState = remember { mutableStateOf(false) }
        var activating by activatingState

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
                    // once and a second tap cannot start activateDevice() twice.
                    activating = true
                    scope.launch {
                        // The flag is cleared by activateDevice() as it returns, and the button text
                        // then changes from "Activating…" back to "Activate".
                        activateDevice(this@SetupActivity, activatingState)
                    }
                },
            )
        }
    }

    // ── Settings shortcuts ─────────────────────────────────────────────────

    private fun usageAccessIntent(): Intent {
        // The package-scoped form jumps straight to this app's entry; if no activity resolves it,
        // the generic usage-access list is opened instead.
        val scoped = Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS, Uri.parse("package:$packageName"))
        return if (scoped.resolveActivity(packageManager) != null) scoped else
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
}
