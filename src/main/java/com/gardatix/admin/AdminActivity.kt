/*
 * The admin panel and the small stateless Compose pieces it is built from. AdminActivity shows,
 * behind the admin password and, while enforcing, behind a one-time code, five tabs: Status, Apps,
 * Website filter, Settings and Logs. The pieces are a titled card that stacks its children, a
 * label/value row, a status row with a Fix action, and a labelled switch. Each draws only from its
 * arguments and hands user actions back through callbacks. The caller owns every value and must
 * pass in new ones after onFix or onChange runs for the display to change.
 */
package com.gardatix.admin

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.gardatix.FocusLog
import com.gardatix.browser.ChromePolicies
import com.gardatix.codes.AdminSession
import com.gardatix.codes.CodeManager
import com.gardatix.codes.CodeState
import com.gardatix.compat.RomCompat
import com.gardatix.config.AppRule
import com.gardatix.config.AppState
import com.gardatix.config.ConfigStore
import com.gardatix.config.FocusConfig
import com.gardatix.launcher.Category
import com.gardatix.launcher.Decision
import com.gardatix.launcher.DefaultHome
import com.gardatix.launcher.Eyebrow
import com.gardatix.launcher.FocusTheme
import com.gardatix.launcher.ForegroundGuard
import com.gardatix.launcher.Muted
import com.gardatix.launcher.Reconciler
import com.gardatix.launcher.SystemGrayscale
import com.gardatix.launcher.calmWindow
import com.gardatix.setup.SetupActivity
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable fun Section(title: String, content: @Composable () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.surfaceContainer,
        shape = MaterialTheme.shapes.large,
    ) {
        // The 18dp padding insets the card's content, and spacedBy puts 6dp between the eyebrow
        // title and each child that content emits.
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Eyebrow(title)
            content()
        }
    }
}

@Composable fun Line(label: String, value: Any) {
    val cs = MaterialTheme.colorScheme
    // Booleans compare by value here, so true shows "yes" in primary and false shows "no" in
    // error; anything else is shown as toString, e.g. 42 becomes "42" in onSurface.
    val (text, color) = when (value) {
        true -> "yes" to cs.primary
        false -> "no" to cs.error
        else -> value.toString() to cs.onSurface
    }
    // The label and value weights split the row 45/55, and top alignment keeps a wrapped value
    // lined up with its label's first line.
    Row(Modifier.fillMaxWidth().padding(vertical = 1.dp), verticalAlignment = Alignment.Top) {
        Text(label, Modifier.weight(0.45f), style = MaterialTheme.typography.bodySmall, color = cs.onSurfaceVariant)
        Text(text, Modifier.weight(0.55f), style = MaterialTheme.typography.bodySmall, color = color)
    }
}

@Composable fun Check(label: String, ok: Boolean?, onFix: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Surface(
            modifier = Modifier.size(24.dp),
            color = when (ok) {
                true -> cs.primaryContainer
                false -> cs.errorContainer
                null -> cs.surfaceContainerHighest
            },
            shape = CircleShape,
        ) {
            Box(contentAlignment = Alignment.Center) {
                Text(
                    when (ok) { true -> "✓"; false -> "!"; null -> "?" },
                    style = MaterialTheme.typography.labelMedium,
                    color = when (ok) { true -> cs.onPrimaryContainer; false -> cs.onErrorContainer; null -> cs.onSurfaceVariant },
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        // The Fix button appears for both false and null and is hidden only when ok is true.
        if (ok != true) TextButton(onClick = onFix) { Text("Fix") }
    }
}

@Composable fun Toggle(label: String, on: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        // The switch does not flip on its own: onChange receives the requested value, and the
        // caller must pass it back as on.
        Switch(checked = on, onCheckedChange = onChange)
    }
}

/**
 * The admin panel: everything behind the admin password and, while the phone is enforcing, behind
 * a one-time code from the keyholder.
 */
class AdminActivity : ComponentActivity() {

    companion object {
        private const val EXTRA_TAB = "tab"

        /** The tab titles, in the order of the tab numbers that [intent] takes. */
        private val TABS = listOf("Status", "Apps", "Website filter", "Settings", "Logs")

        /** The four choices an app can have, in the order the Apps tab offers them. */
        private val CHOICES = listOf("Essential", "Allowed", "Gated", "Blocked")

        /**
         * Opens the panel on [tab]: 0 Status, 1 Apps, 2 Website filter, 3 Settings, 4 Logs. A plain
         * start without the extra opens Status.
         */
        fun intent(context: Context, tab: Int): Intent =
            Intent(context, AdminActivity::class.java).putExtra(EXTRA_TAB, tab)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        calmWindow()
        super.onCreate(savedInstanceState)
        val startTab = intent.getIntExtra(EXTRA_TAB, 0)
        // The flow is obtained once per onCreate, outside setContent, so recomposition never
        // subscribes again.
        val configFlow = ConfigStore.observe(this)
        setContent {
            val config by configFlow.collectAsStateWithLifecycle()
            FocusTheme(grayscale = config?.grayscale == true) {
                Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    PasswordGate("Admin") {
                        // Until the config has loaded, the gate's content stays empty.
                        val cfg = config ?: return@PasswordGate
                        Gated(cfg, startTab)
                    }
                }
            }
        }
    }

    /** While enforcing with no open admin session only the unlock card shows; otherwise the tabs. */
    @Composable
    private fun Gated(cfg: FocusConfig, startTab: Int) {
        val until by AdminSession.until.collectAsStateWithLifecycle()
        val codeFlow = remember { CodeManager.observe(this) }
        val codes by codeFlow.collectAsStateWithLifecycle()
        // Ticks every second, so the card's countdowns move and an expired session locks again.
        val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
        LaunchedEffect(Unit) { tickNow(now) }
        if (cfg.enforcing && now.longValue >= until) {
            Column(Modifier.safeDrawingPadding().padding(16.dp)) {
                UnlockCard(cfg, codes, now.longValue)
            }
            return
        }
        Tabs(cfg, codes, startTab)
    }

    /** The tab row and the open tab, starting on [startTab]; Status's Fix can switch tabs. */
    @Composable
    private fun Tabs(cfg: FocusConfig, codes: CodeState?, startTab: Int) {
        var tab by rememberSaveable { mutableIntStateOf(startTab) }
        Column(Modifier.fillMaxSize().safeDrawingPadding()) {
            ScrollableTabRow(selectedTabIndex = tab) {
                TABS.forEachIndexed { i, title ->
                    Tab(selected = tab == i, onClick = { tab = i }, text = { Text(title) })
                }
            }
            when (tab) {
                0 -> StatusTab(cfg, codes) { tab = it }
                1 -> AppsTab(cfg)
                2 -> DnsTab(cfg)
                3 -> SettingsTab(cfg, codes)
                else -> LogsTab()
            }
        }
    }

    /**
     * The checks, the last reconcile, what is applied and the actions. The system values are read
     * again on every resume, so a Fix done in system settings shows on return.
     */
    @Composable
    private fun StatusTab(cfg: FocusConfig, codes: CodeState?, onTab: (Int) -> Unit) {
        val scope = rememberCoroutineScope()
        val refresh = remember { mutableIntStateOf(0) }
        LaunchedEffect(Unit) {
            lifecycle.currentStateFlow.filter { it == Lifecycle.State.RESUMED }.collect(RefreshCollector(refresh))
        }
        LaunchedEffect(Unit) { withContext(Dispatchers.IO) { Reconciler.loadSavedReport(this@AdminActivity) } }
        val report by Reconciler.lastReport.collectAsStateWithLifecycle()
        val r = refresh.intValue
        val owner = remember(r) { Policies.isDeviceOwner(this) }
        val home = remember(r) { DefaultHome.isDefault(this) }
        val usage = remember(r) { ForegroundGuard.hasUsageAccess(this) }
        val battery = remember(r) { Policies.isIgnoringBatteryOptimizations(this) }
        val vpn = remember(r) { VpnService.prepare(this) == null }
        val sms = remember(r) {
            ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED
        }
        val restrictions = remember(r) { Policies.activeRestrictions(this) }
        val chrome = remember(r) { ChromePolicies.applied(this) }
        val problems = remember(r, cfg, codes) { activationProblems(this, codes) }
        var confirmRelease by remember { mutableStateOf(false) }
        val releasing = remember { mutableStateOf(false) }

        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Section("Checks") {
                // Device Owner is set by an ADB command that setup mode shows; VPN consent and SMS
                // are granted on their own tabs.
                Check("Device Owner", owner) { startActivity(SetupActivity.intent(this@AdminActivity)) }
                Check("Home app", home) { open(DefaultHome.settingsIntent(this@AdminActivity)) }
                Check("Usage access", usage) { open(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)) }
                Check("Battery unrestricted", battery) {
                    open(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName")))
                }
                Check("VPN consent", vpn) { onTab(2) }
                Check("SMS permission", sms) { onTab(3) }
            }

            Section("Last reconcile") {
                val last = report
                if (last == null) {
                    Muted("None yet.")
                } else {
                    Line("When", DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(Date(last.timeMillis)))
                    Line("Mode", last.mode)
                    Line("Triggers", last.triggers.joinToString())
                    Line("Suspended / unsuspended / failed", "${last.suspended.size} / ${last.unsuspended.size} / ${last.failed.size}")
                    last.counts.forEach { (category, n) -> Line(category, n) }
                }
            }

            Section("Applied") {
                Line("Restrictions", if (restrictions.isEmpty()) "none" else restrictions.joinToString())
                if (chrome.isEmpty()) Line("Chrome policies", "none")
                chrome.forEach { (name, value) -> Line(name, value) }
            }

            Section("Activation") {
                when {
                    cfg.released -> Muted("This phone was released. Nothing is enforced.")
                    cfg.setupComplete -> Muted("GardaTix is active.")
                    else -> {
                        problems.forEach { Text("✗ $it", color = MaterialTheme.colorScheme.error) }
                        Button(
                            enabled = problems.isEmpty(),
                            onClick = { scope.launch(Dispatchers.IO) { activateAdmin(this@AdminActivity) } },
                        ) { Text("Activate") }
                    }
                }
            }

            Section("Options") {
                Toggle("Grayscale", cfg.grayscale) { v ->
                    ConfigStore.update(this@AdminActivity, "admin: grayscale=$v") { it.copy(grayscale = v) }
                    SystemGrayscale.sync(this@AdminActivity, "admin")
                }
                // Dry run decides as usual but suspends nothing.
                Toggle("Dry run", cfg.dryRun) { v ->
                    ConfigStore.update(this@AdminActivity, "admin: dry-run=$v") { it.copy(dryRun = v) }
                    Reconciler.request(this@AdminActivity, "admin")
                }
            }

            Section("Actions") {
                OutlinedButton(onClick = {
                    scope.launch {
                        withContext(Dispatchers.IO) { applyAdminPolicy(this@AdminActivity) }
                        refresh.intValue++
                    }
                }) { Text("Apply policies now") }
                OutlinedButton(onClick = { startActivity(SetupActivity.intent(this@AdminActivity)) }) {
                    Text("Setup mode")
                }
                OutlinedButton(onClick = { confirmRelease = true }) { Text("Release…") }
            }
        }

        if (confirmRelease) {
            // Back and taps outside close the dialog only while nothing is running.
            AlertDialog(
                onDismissRequest = { if (!releasing.value) confirmRelease = false },
                title = { Text("Release this phone?") },
                text = {
                    Text("Every app is unsuspended, every restriction and the website filter are removed, " +
                        "and GardaTix stops being Device Owner.")
                },
                confirmButton = {
                    TextButton(
                        enabled = !releasing.value,
                        onClick = {
                            releasing.value = true
                            scope.launch {
                                finishRelease({ confirmRelease = false }, this@AdminActivity, releasing)
                                refresh.intValue++
                            }
                        },
                    ) { Text(if (releasing.value) "Releasing…" else "Release") }
                },
                dismissButton = {
                    TextButton(enabled = !releasing.value, onClick = { confirmRelease = false }) { Text("Cancel") }
                },
            )
        }
    }

    /** Every app with a launcher activity, with its choice; ROM distractions are marked. */
    @Composable
    private fun AppsTab(cfg: FocusConfig) {
        val decisions by Reconciler.decisions.collectAsStateWithLifecycle()
        val apps = remember(decisions) {
            decisions.filter { it.category != Category.OUT_OF_SCOPE }.sortedBy { it.label.lowercase() }
        }
        val distractions = remember { RomCompat.getKnownDistractions() }
        val counts = AppDecisionGrouping(apps, this, cfg).eachCount()
        LazyColumn(Modifier.fillMaxSize()) {
            item {
                Muted(
                    CHOICES.joinToString(" · ") { "$it ${counts[it] ?: 0}" },
                    Modifier.padding(16.dp),
                )
            }
            items(
                count = apps.size,
                key = AppsItemKey({ it.packageName }, apps),
                contentType = AppsItemContentType(AppsNoContentType, apps),
            ) { index -> AppRowItem(apps, this@AdminActivity, cfg, distractions, index) }
        }
    }

    /** The app's choice under [config]: one of Essential, Allowed, Gated or Blocked. */
    internal fun choiceOf(config: FocusConfig, pkg: String): String =
        if (pkg in config.essential) "Essential"
        else config.stateOf(pkg).name.lowercase().replaceFirstChar { it.uppercase() }

    /**
     * One app: its name (in the error colour when [distraction]), why it sits where it does, its
     * four choices and, for allowed and gated apps, a daily limit in minutes. Each change is saved
     * at once, then a reconcile and a screen-time check follow.
     */
    @Composable
    internal fun AppRow(config: FocusConfig, decision: Decision, distraction: Boolean) {
        val scope = rememberCoroutineScope()
        val pkg = decision.packageName
        val choice = choiceOf(config, pkg)
        val rule = config.apps[pkg] ?: AppRule()
        // Keyed on the stored limit, so a save or an outside change resets the field.
        var limit by remember(rule.dailyLimitMinutes) { mutableStateOf(rule.dailyLimitMinutes?.toString() ?: "") }

        fun save(what: String, transform: (FocusConfig) -> FocusConfig) {
            ConfigStore.update(this, "admin: $pkg $what", transform)
            Reconciler.request(this, "admin")
            scope.launch(Dispatchers.IO) { checkAdminLimit() }
        }

        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
            Text(
                decision.label,
                style = MaterialTheme.typography.titleMedium,
                color = if (distraction) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
            )
            Muted("$pkg · ${decision.reason}")
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                for (c in CHOICES) {
                    FilterChip(
                        selected = c == choice,
                        onClick = {
                            // Essential is a list of its own; the other three are the app's rule
                            // state, which essential keeps underneath.
                            save("= $c") {
                                if (c == "Essential") it.copy(essential = it.essential + pkg)
                                else it.copy(
                                    essential = it.essential - pkg,
                                    apps = it.apps + (pkg to (it.apps[pkg] ?: AppRule()).copy(state = AppState.valueOf(c.uppercase()))),
                                )
                            }
                        },
                        label = { Text(c) },
                    )
                }
            }
            if (choice == "Allowed" || choice == "Gated") {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Empty or 0 means no limit.
                    OutlinedTextField(
                        value = limit, onValueChange = { limit = it.filter(Char::isDigit).take(4) },
                        label = { Text("Daily limit, minutes") }, singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        modifier = Modifier.weight(1f),
                    )
                    TextButton(
                        enabled = limit.toIntOrNull()?.takeIf { it > 0 } != rule.dailyLimitMinutes,
                        onClick = {
                            val minutes = limit.toIntOrNull()?.takeIf { it > 0 }
                            save("limit=$minutes") {
                                it.copy(apps = it.apps + (pkg to (it.apps[pkg] ?: AppRule()).copy(dailyLimitMinutes = minutes)))
                            }
                        },
                    ) { Text("Save") }
                }
            }
        }
    }

    /** The newest log lines first, and Export. */
    @Composable
    private fun LogsTab() {
        val scope = rememberCoroutineScope()
        val lines = remember { mutableStateOf<List<String>>(emptyList()) }
        LaunchedEffect(Unit) { loadLogLines(lines) }
        Column(Modifier.fillMaxSize()) {
            OutlinedButton(onClick = { scope.launch { runExportLogs() } }, Modifier.padding(16.dp)) {
                Text("Export")
            }
            val items = lines.value
            LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
                items(count = items.size, contentType = LogsItemContentType(LogsNoContentType, items)) { index ->
                    LogLineItem(items, index)
                }
            }
        }
    }

    /**
     * Writes all log files into one export file and hands it to the share sheet through the
     * FileProvider declared in the manifest.
     */
    internal suspend fun exportLogs() {
        val file = withContext(Dispatchers.IO) { FocusLog.exportTo(this@AdminActivity) }
        val uri = FileProvider.getUriForFile(this, "$packageName.export", file)
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        open(Intent.createChooser(send, "Export logs"))
    }

    /** Starts [intent]; a screen that cannot open gives a short toast instead of a crash. */
    private fun open(intent: Intent) {
        runCatching { startActivity(intent) }
            .onFailure { Toast.makeText(this, "Could not open this screen", Toast.LENGTH_SHORT).show() }
    }
}
