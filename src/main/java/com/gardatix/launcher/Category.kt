/*
 * The kinds of decision that decide can reach for a package, one per rule in Reconcile.kt.
 */
package com.gardatix.launcher

/** Which rule placed a package, from never-suspend down to the configured states. */
enum class Category {
    /** On the never-suspend list. */
    NEVER_SUSPEND,
    /** No launcher activity and not another launcher. */
    OUT_OF_SCOPE,
    /** Marked essential in the config. */
    ESSENTIAL,
    /** Blocked by the config, or another launcher. */
    BLOCKED,
    /** Allowed, possibly with a daily limit. */
    ALLOWED,
    /** Opens only through the gateway. */
    GATED,
}
