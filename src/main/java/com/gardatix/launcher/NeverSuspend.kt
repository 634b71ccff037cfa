/*
 * Builds the set of package names the launcher must never suspend or block. A fixed list is merged
 * with ROM-specific additions, the app's own package, and the packages the OS currently resolves
 * for key roles. Each role lookup runs on its own, so a failing query is logged and skipped
 * instead of losing the whole set. Every call builds a fresh set, so the result reflects the
 * device as it is at that moment.
 */
package com.gardatix.launcher

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Telephony
import android.telecom.TelecomManager
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import com.gardatix.FocusLog
import com.gardatix.compat.RomCompat

/**
 * The never-suspend set: packages that must not be suspended or blocked.
 * Pinned to AOSP package names; ROM additions and resolvable roles are
 * added at runtime.
 */
object NeverSuspend {

    /**
     * Fixed names added on every call to resolve, whether or not they are installed on this
     * device.
     */
    val STATIC = setOf(
        "android",
        "com.android.systemui",
        "com.android.settings",
        "com.android.shell",
        "com.android.phone",
        "com.android.server.telecom",
        "com.android.emergency",
        "com.android.providers.telephony",
        "com.android.stk",
        "com.android.incallui",
        // dialers, including Google's
        "com.android.dialer",
        "com.google.android.dialer",
        // emergency alerts
        "com.android.cellbroadcastreceiver",
        "com.google.android.cellbroadcastreceiver",
        "com.android.cellbroadcastreceiver.module",
        "com.google.android.cellbroadcastreceiver.module",
        // package handling
        "com.android.packageinstaller",
        "com.google.android.packageinstaller",
        "com.android.permissioncontroller",
        "com.google.android.permissioncontroller",
        // app stores
        "com.android.vending",
        "com.aurora.store",
        "org.fdroid.fdroid",
        "com.android.managedprovisioning",
        "com.android.documentsui",
        "com.google.android.documentsui",
        // webview and cores
        "com.android.webview",
        "com.google.android.webview",
        "com.google.android.gms",
        "com.google.android.gsf",
        "com.android.inputmethod.latin",
        "com.google.android.inputmethod.latin",
        // connectivity
        "com.android.bluetooth",
        "com.android.nfc",
    )

    /**
     * Resolves the full set for [context]: static list, ROM additions,
     * plus OS-resolved roles (default dialer, SMS, input methods, home
     * apps, webview provider, package-handling activities …).
     */
    fun resolve(context: Context): Set<String> {
        // A hash set, so a package reached through several sources, such as a dialer that is both
        // in STATIC and the default dialer, appears once.
        val result = HashSet<String>()
        result += STATIC
        result += RomCompat.getRomNeverSuspend()
        // The launcher's own package is always included, so it never suspends itself.
        result += context.packageName

        val pm = context.packageManager

        // Runs one lookup, drops null entries and adds the rest to result. Any Exception is caught
        // and logged with `what` as its label, so a failed role adds nothing and the lookups after
        // it still run.
        fun addAll(what: String, block: () -> List<String?>) {
            try {
                result += block().filterNotNull()
            } catch (e: Exception) {
                FocusLog.w("never-suspend", "could not resolve", "what" to what, "error" to e.message)
            }
        }

        addAll("default dialer") {
            // If the telecom service or the default dialer is missing, this list holds a single
            // null, which addAll drops.
            listOf(context.getSystemService(TelecomManager::class.java)?.defaultDialerPackage)
        }
        addAll("default sms") {
            listOf(Telephony.Sms.getDefaultSmsPackage(context))
        }
        // Adds every enabled input method, not only the current one, so switching keyboards still
        // leaves a protected one.
        addAll("enabled IMEs") {
            context.getSystemService(InputMethodManager::class.java)
                ?.enabledInputMethodList?.map { it.packageName } ?: emptyList()
        }
        addAll("webview") {
            // Null when no WebView provider is resolved, leaving the set unchanged.
            listOf(WebView.getCurrentWebViewPackage()?.packageName)
        }
        addAll("package installer") {
            // system activities that handle installing or uninstalling packages
            listOf(
                Intent(Intent.ACTION_INSTALL_PACKAGE)
                    .setDataAndType(
                        Uri.parse("content://x/y.apk"),
                        "application/vnd.android.package-archive"
                    ),
                Intent(Intent.ACTION_UNINSTALL_PACKAGE, Uri.parse("package:x")),
            ).flatMap {
                // MATCH_SYSTEM_ONLY keeps only activities from system apps, so a user-installed
                // app that also handles these intents is not added.
                pm.queryIntentActivities(it, PackageManager.MATCH_SYSTEM_ONLY)
            }.map { it.activityInfo.packageName }
        }
        addAll("emergency dialer") {
            // Flags of 0 put no system-only restriction on this query, so any app answering this
            // action is added.
            pm.queryIntentActivities(Intent("com.android.phone.EmergencyDialer.DIAL"), 0)
                .map { it.activityInfo.packageName }
        }
        // Only home apps flagged FLAG_SYSTEM are added. Non-system home apps stay out, so
        // decideOne can treat them as other launchers and block them.
        addAll("system home apps") {
            // preinstalled (system) home apps only
            pm.queryIntentActivities(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0
            ).filter {
                (it.activityInfo.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0
            }.map { it.activityInfo.packageName }
        }
        // The union of every source that resolved. Roles that failed are simply absent.
        return result
    }
}
