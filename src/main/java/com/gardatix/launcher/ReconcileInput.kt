/*
 * Carries one reconcile pass's package snapshot, config, never-suspend set, open gate sessions and
 * over-limit packages.
 */
package com.gardatix.launcher

import com.gardatix.config.FocusConfig

data class ReconcileInput(
    val packages: List<PackageFacts>,
    val config: FocusConfig,
    val neverSuspend: Set<String>,
    /** Packages with a currently-open gate session. */
    val activeGateSessions: Set<String> = emptySet(),
    /** Packages past their daily limit. */
    val overLimit: Set<String> = emptySet(),
)
