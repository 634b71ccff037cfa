/*
 * Decides which setup screen to show and which wizard steps a device needs, and where to resume.
 * onCreate watches the stored config and, once the password gate opens and a config has loaded,
 * hands it to Gated. Gated shows only the unlock card while enforcement is on and no admin session
 * is open, and otherwise shows the wizard. steps() filters the Step list for this device, status()
 * checks each step live against the system, and startIndex() combines both with the stored last
 * step to choose the opening page.
 */
package com.gardatix.setup

import android.Manifest
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.gardatix.admin.Policies
import com.gardatix.admin.PasswordGate
import com.gardatix.admin.UnlockCard
import com.gardatix.codes.AdminPassword
import com.gardatix.codes.AdminSession
import com.gardatix.codes.CodeManager
import com.gardatix.compat.RomCompat
import com.gardatix.config.ConfigStore
import com.gardatix.config.FocusConfig
import com.gardatix.launcher.DefaultHome
import com.gardatix.launcher.ForegroundGuard
import com.gardatix.launcher.FocusTheme
import com.gardatix.launcher.calmWindow

class SetupActivity : ComponentActivity() {

    companion object {
        fun intent(context: Context): Intent = Intent(context, SetupActivity::class.java)
    }

    /**
     * Declaration order is the wizard order; startIndex matches the stored step by its enum name,
     * so renaming an entry loses that saved position.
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
        calmWindow(this)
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
    private var resumes by mutableIntStateOf(0)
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
            Step.NOTIFICATIONS -> Build.VERSION.SDK_INT >= 33
            Step.AUTOSTART -> RomCompat.isMiui()
            Step.ALARMS -> Build.VERSION.SDK_INT in 31..32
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
        Step.NOTIFICATIONS -> Build.VERSION.SDK_INT < 33 || granted(Manifest.permission.POST_NOTIFICATIONS)
        // VpnService.prepare returns null once the user has already given VPN consent to this app.
        Step.VPN -> VpnService.prepare(this) == null
        Step.BATTERY -> Policies.isIgnoringBatteryOptimizations(this)
        // Only the user's own confirmation marks this step, so it is never false.
        Step.AUTOSTART -> if (SetupFlags.autostartConfirmed(this)) true else null
        Step.ALARMS ->
            Build.VERSION.SDK_INT < 31 || getSystemService(AlarmManager::class.java).canScheduleExactAlarms()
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
        val last = steps.indexOfFirst { it.name == SetupFlags.lastStep(this) }
        val known = steps.any { it != Step.WELCOME && status(it, cfg) == true }
        if (last < 0 && !known) return 0
        // For example, if the stored step is at index 4 and steps 4 and 5 are done, this returns
        // 6; with no stored step but HOME done, the search starts at 0 and returns PASSWORD if
        // that is unset.
        val from = maxOf(last, 0)
        return (from..steps.lastIndex).firstOrNull {
            steps[it] != Step.WELCOME && status(steps[it], cfg) != true
        } ?: steps.lastIndex // everything already done — park on the last step
    }
}
