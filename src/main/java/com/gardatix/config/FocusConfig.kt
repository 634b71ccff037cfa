/*
 * Holds the focus settings as one immutable, serializable record whose defaults describe a fresh,
 * unfinished setup. Its helpers derive answers from the per-package rules: a package with no rule
 * counts as blocked, and enforcement applies only between finishing setup and release.
 */
package com.gardatix.config

import kotlinx.serialization.Serializable

@Serializable
data class FocusConfig(
    val schemaVersion: Int = CURRENT_SCHEMA,
    val setupComplete: Boolean = false,
    val released: Boolean = false,
    val dryRun: Boolean = false,
    val grayscale: Boolean = false,
    val essential: List<String> = emptyList(),
    val apps: Map<String, AppRule> = emptyMap(),
    val codes: CodeSettings = CodeSettings(),
    val commitmentSentence: String = DEFAULT_COMMITMENT_SENTENCE,
    /** Free-text intention. */
    val intention: String = "",
    val dns: DnsSettings = DnsSettings(),
) {
    /**
     * A package with no entry in apps falls back to BLOCKED, so any app not yet given a rule is
     * blocked.
     */
    fun stateOf(pkg: String): AppState = apps[pkg]?.state ?: AppState.BLOCKED

    /**
     * True only when setupComplete is true and released is false. Once released is set, this stays
     * false whatever else the config holds.
     */
    val enforcing: Boolean get() = setupComplete && !released

    /** Per-package daily limits derived from the rules: only non-blocked
     *  apps with a positive limit that aren't essential. */
    fun dailyLimits(): Map<String, Int> = apps
        .filter { (pkg, rule) ->
            rule.dailyLimitMinutes != null && rule.dailyLimitMinutes > 0 &&
                rule.state != AppState.BLOCKED && pkg !in essential
        }
        .mapValues { it.value.dailyLimitMinutes!! }

    companion object {
        /**
         * Default for schemaVersion, so every newly built config is stamped 1.
         */
        const val CURRENT_SCHEMA = 1
        const val DEFAULT_COMMITMENT_SENTENCE =
            "I choose to spend five more minutes here, knowing it takes them from something that matters more."
    }
}
