/*
 * Runs the launcher's home screen. It collects config, reconciler decisions, screen-time status,
 * today's usage and gateway state as Compose state, and renders them through LauncherScreen. Taps
 * are routed back to open, openAdmin, openDock or askToBeHome, which pick the right screen for
 * each app. The isDefaultHome flag is shared between onCreate, onResume and the role-request
 * callback. Every resume closes the admin session, restarts the DNS filter unless the phone is
 * released, and asks the Reconciler to refresh.
 */
package com.gardatix.launcher

import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Telephony
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.gardatix.FocusLog
import com.gardatix.admin.AdminActivity
import com.gardatix.codes.AdminPassword
import com.gardatix.codes.AdminSession
import com.gardatix.config.ConfigStore
import com.gardatix.dns.FilterVpnService
import com.gardatix.gateway.Gateway
import com.gardatix.gateway.GatewayActivity
import com.gardatix.screentime.ExtensionActivity
import com.gardatix.screentime.ScreenTime
import com.gardatix.screentime.TodayActivity
import com.gardatix.setup.SetupActivity

/**
 * The launcher home screen.
 */
class HomeActivity : ComponentActivity() {

    /**
     * Compose state, so changing it recomposes the banner. It starts true so no SET_HOME banner
     * flashes before the first real check.
     */
    private var isDefaultHome by mutableStateOf(true)

    /**
     * Registered as a field initializer because result launchers must exist before the activity
     * starts. The result code is ignored: the role is checked again directly, and if it is still
     * missing the home settings screen opens instead.
     */
    private val requestHomeRole: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            isDefaultHome = DefaultHome.isDefault(this)
            if (!isDefaultHome) launch(DefaultHome.settingsIntent(this), "home-settings")
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        calmWindow()
        super.onCreate(savedInstanceState)

        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                // Consumes back and does nothing, so back never leaves the home screen.
                override fun handleOnBackPressed() = Unit
            },
        )

        val cfgFlow = ConfigStore.observe(this)
        val initial = ConfigStore.get(this)
        // The null check keeps a recreated activity, for example after rotation, from opening the
        // wizard a second time. The wizard opens only on a true first run: setup not complete, not
        // released and no password set.
        if (savedInstanceState == null && !initial.setupComplete && !initial.released &&
            !AdminPassword.isSet(this)) {
            startActivity(SetupActivity.intent(this))
        }

        // Flows are obtained once, outside setContent, so recomposition reuses them instead of
        // creating new ones.
        val gatewayFlow = Gateway.observe(this)
        setContent {
            val cfg by cfgFlow.collectAsStateWithLifecycle()
            val decisions by Reconciler.decisions.collectAsStateWithLifecycle()
            val status by ScreenTime.status.collectAsStateWithLifecycle()
            val gateway by gatewayFlow.collectAsStateWithLifecycle()
            val today by ScreenTime.today.collectAsStateWithLifecycle()

            FocusTheme(grayscale = cfg?.grayscale == true) {
                // Only visible decisions are kept, and they are sorted case-insensitively, so
                // "bank" comes before "Zoom" rather than after it.
                val shown =
                    decisions
                        .filter { it.visible }
                        .sortedBy { it.label.lowercase() }

                val banner = when {
                    // While cfg is still null, both comparisons are false, so no setup banner
                    // shows. The setup banner takes precedence over SET_HOME.
                    cfg?.setupComplete == false && cfg?.released == false -> HomeBanner.SETUP
                    !isDefaultHome -> HomeBanner.SET_HOME
                    else -> null
                }

                LauncherScreen(
                    cfg = cfg,
                    decisions = shown,
                    status = status,
                    gateway = gateway,
                    today = today,
                    onTile = ::open,
                    onToday = { startActivity(Intent(this, TodayActivity::class.java)) },
                    onAdmin = ::openAdmin,
                    onDock = ::openDock,
                    banner = banner,
                    onBanner = {
                        if (it == HomeBanner.SETUP) startActivity(SetupActivity.intent(this))
                        else askToBeHome()
                    },
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Coming back home ends the admin session and closes the password again.
        AdminSession.end("home")
        AdminPassword.close("home")
        // Checked again on every resume because the user may change the default home in system
        // settings while away.
        isDefaultHome = DefaultHome.isDefault(this)
        // A released phone skips starting the filter.
        if (!ConfigStore.get(this).released) FilterVpnService.start(this)
        Reconciler.request(this, "launcher-resume")
    }

    // Opens the admin panel. During setup, before a password is set, goes straight to the
    // setup wizard instead.
    private fun openAdmin() {
        val cfg = ConfigStore.get(this)
        if (!cfg.setupComplete && !cfg.released && !AdminPassword.isSet(this)) {
            startActivity(SetupActivity.intent(this))
            return
        }
        startActivity(Intent(this, AdminActivity::class.java))
    }

    // Asks the system to make this the home app; falls back to the home settings screen.
    private fun askToBeHome() {
        val intent = DefaultHome.roleRequestIntent(this)
        // A null intent means a role request is unavailable, so the code goes straight to the
        // settings fallback.
        if (intent != null) {
            try {
                requestHomeRole.launch(intent)
                return
            } catch (e: Exception) {
                // After a failure the code falls through to the settings screen.
                FocusLog.w("launcher", "home role request failed", "error" to e.message)
            }
        }
        launch(DefaultHome.settingsIntent(this), "home-settings")
    }

    // A tile over its limit goes to the extension screen, a gated app to the gateway;
    // everything else launches normally.
    private fun open(d: Decision) {
        // The limit check runs first, so an over-limit gated app goes to the extension screen, not
        // the gateway.
        if (d.limitReached) {
            startActivity(ExtensionActivity.intent(this, d.packageName, d.label))
            return
        }
        if (d.category == Category.GATED) {
            startActivity(GatewayActivity.intent(this, d.packageName, d.label))
            return
        }
        val intent = AppCatalog.launchIntent(this, d.packageName)
        if (intent == null) {
            FocusLog.w("launcher", "no launch intent", "pkg" to d.packageName)
            return
        }
        launch(intent, d.packageName)
    }

    // Opens the dialer, the messaging app or the camera. Messages prefer the default SMS app
    // and fall back to any messaging app.
    private fun openDock(item: DockItem) {
        val intent = when (item) {
            // ACTION_DIAL only opens the dialer without placing a call.
            DockItem.PHONE -> Intent(Intent.ACTION_DIAL)
            // If there is no default SMS package, or it has no launch intent, the generic
            // messaging selector is used.
            DockItem.MESSAGES ->
                Telephony.Sms.getDefaultSmsPackage(this)
                    ?.let { AppCatalog.launchIntent(this, it) }
                    ?: Intent.makeMainSelectorActivity(
                        Intent.ACTION_MAIN,
                        Intent.CATEGORY_APP_MESSAGING,
                    )
            DockItem.CAMERA -> Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA)
        }.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // For example, MESSAGES is logged as "dock:messages".
        launch(intent, "dock:${item.name.lowercase()}")
    }

    // Shows a fixed message when the intent can't be started.
    private fun launch(intent: Intent, what: String) {
        try {
            // startActivity throws when nothing can handle the intent; catching that shows the
            // toast instead of crashing the launcher.
            startActivity(intent)
            FocusLog.d("launcher", "open", "pkg" to what)
        } catch (e: Exception) {
            FocusLog.e("launcher", "launch failed", e, "pkg" to what)
            Toast.makeText(this, "Not available", Toast.LENGTH_SHORT).show()
        }
    }
}
