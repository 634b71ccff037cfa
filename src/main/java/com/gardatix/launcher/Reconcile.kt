/*
 * Turns a snapshot of installed packages plus config into one suspension decision per package.
 * decide maps each package through decideOne. decideOne applies rules in a fixed order and returns
 * at the first match: never-suspend, out of scope, essential, other launcher, then the configured
 * state. The daily limit and gate sessions are checked inside that last step. decision copies the
 * package's identity and current suspension into each result, so a caller can compare target and
 * current state.
 */
package com.gardatix.launcher

import com.gardatix.config.AppState

/**
 * The whole launcher decision logic. Pure function: one package snapshot
 * plus config in, one [Decision] per package out. No Android types.
 */
fun decide(input: ReconcileInput): List<Decision> =
    input.packages.map { decideOne(it, input) }

private fun decision(
    p: PackageFacts,
    category: Category,
    targetSuspended: Boolean,
    reason: String,
    launchable: Boolean,
    overLimit: Boolean = false,
) = Decision(
    packageName = p.packageName,
    label = p.label,
    category = category,
    targetSuspended = targetSuspended,
    reason = reason,
    launchable = launchable,
    currentlySuspended = p.currentlySuspended,
    overLimit = overLimit,
)

private fun decideOne(p: PackageFacts, input: ReconcileInput): Decision {
    val pkg = p.packageName
    val config = input.config

    // Rule 1: never-suspend.
    if (pkg in input.neverSuspend) {
        // Never suspended, but launchable only with a launcher activity and when essential or not
        // BLOCKED. For example, a never-suspend app set to BLOCKED stays unsuspended yet is not
        // launchable.
        val launchable = p.hasLauncherActivity && (pkg in config.essential || config.stateOf(pkg) != AppState.BLOCKED)
        return decision(p, Category.NEVER_SUSPEND, false, "never-suspend list", launchable)
    }

    // Non-system home apps count as "other launcher".
    val otherLauncher = p.isHomeApp && !p.isSystemApp

    // Rule 2: only apps with a launcher activity, plus other launchers.
    if (!p.hasLauncherActivity && !otherLauncher) {
        return decision(p, Category.OUT_OF_SCOPE, false, "no launcher activity", launchable = false)
    }

    // Rules 3-5: user roles, in priority order.
    if (pkg in config.essential) {
        // Checked before otherLauncher, so an essential non-system home app is never suspended. It
        // is launchable only if it has a launcher activity.
        return decision(p, Category.ESSENTIAL, false, "essential", launchable = p.hasLauncherActivity)
    }
    // Other launcher always blocked.
    if (otherLauncher) {
        return decision(p, Category.BLOCKED, true, "other launcher", launchable = false)
    }

    val overLimit = pkg in input.overLimit
    return when (config.stateOf(pkg)) {
        AppState.ALLOWED -> if (overLimit) {
            decision(p, Category.ALLOWED, true, "allowed, daily limit reached", launchable = true, overLimit = true)
        } else {
            decision(p, Category.ALLOWED, false, "allowed", launchable = true)
        }
        AppState.GATED -> when {
            // Over-limit is tested before the session check, so an open gate session does not lift
            // a reached daily limit.
            overLimit -> decision(p, Category.GATED, true, "gated, daily limit reached", launchable = true, overLimit = true)
            pkg in input.activeGateSessions -> decision(p, Category.GATED, false, "gated, session open", launchable = true)
            else -> decision(p, Category.GATED, true, "gated, no session", launchable = true)
        }
        AppState.BLOCKED -> decision(
            p, Category.BLOCKED, true,
            if (pkg in config.apps) "blocked" else "blocked (not in config)",
            launchable = false
        )
    }
}
