/*
 * One package's reconcile outcome: its identity, category, target and current suspension, the
 * reason and whether it may be launched. The read-only members name what callers ask of it:
 * whether to suspend, whether that differs from now, whether the home list shows it and whether
 * its daily limit is spent.
 */
package com.gardatix.launcher

/** What [decide] wants for one package, next to what the package is now. */
data class Decision(
    val packageName: String,
    val label: String,
    val category: Category,
    val targetSuspended: Boolean,
    /** Why this decision was taken; only for the log and the admin list. */
    val reason: String,
    val launchable: Boolean,
    val currentlySuspended: Boolean,
    val overLimit: Boolean = false,
) {
    /** Whether the package should be suspended. */
    val suspend: Boolean get() = targetSuspended

    /** True when the target differs from the current state, so a policy call is needed. */
    val needsChange: Boolean get() = targetSuspended != currentlySuspended

    /** Whether the home list shows the package. */
    val visible: Boolean get() = launchable

    /** Whether today's limit is spent, so a tap asks for an extension instead. */
    val limitReached: Boolean get() = overLimit
}
