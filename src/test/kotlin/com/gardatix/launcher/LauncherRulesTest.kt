/*
 * Checks the pure launcher rules without Android. decide turns package facts, the config, and the
 * never-suspend, gate-session and over-limit sets into one decision per package. tagFor picks the
 * short label under an icon from a decision, a limit status, gateway state and gate settings. Both
 * tests build every input by hand and compare whole results, so a change in rule order shows up as
 * a mismatched map entry or tag.
 */
package com.gardatix.launcher

import com.gardatix.config.AppRule
import com.gardatix.config.AppState
import com.gardatix.config.FocusConfig
import com.gardatix.config.GateSettings
import com.gardatix.gateway.GateSession
import com.gardatix.gateway.GatewayState
import com.gardatix.screentime.LimitStatus
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Test

class LauncherRulesTest {
    /**
     * Every fixture starts unsuspended and repeats the package name as its second argument.
     * launcher defaults to true, so only the home and icon-less cases override it.
     */
    private fun facts(pkg: String, launcher: Boolean = true, home: Boolean = false, system: Boolean = false) =
        PackageFacts(pkg, pkg, launcher, home, system, currentlySuspended = false)

    @Test
    fun decideTakesTheFirstMatchingRule() {
        val config = FocusConfig(
            essential = listOf("ns.essential", "noicon", "home.essential"),
            apps = listOf("noicon", "home.other", "allowed", "gated.over", "gated.session", "gated")
                .associateWith { AppRule(if (it.startsWith("gated")) AppState.GATED else AppState.ALLOWED) },
        )
        // Each package hits a different rule. Never-suspend wins over essential. An essential app
        // that has no launcher icon and is not a home app is out of scope, and so is a system home
        // app. A non-system home app is essential only when listed; otherwise it is blocked, even
        // with an ALLOWED rule. An app missing from the config is blocked, and its over-limit
        // entry sets no limitReached.
        val input = ReconcileInput(
            packages = listOf(
                facts("ns.blocked"), facts("ns.essential"), facts("noicon", launcher = false),
                facts("system.home", launcher = false, home = true, system = true),
                facts("home.essential", launcher = false, home = true), facts("home.other", home = true),
                facts("allowed"), facts("gated.over"), facts("gated.session"), facts("gated"), facts("unknown"),
            ),
            config = config,
            neverSuspend = setOf("ns.blocked", "ns.essential"),
            activeGateSessions = setOf("gated.over", "gated.session"),
            overLimit = setOf("allowed", "gated.over", "unknown"),
        )
        // category, suspend, visible, limitReached
        val expected = mapOf(
            "ns.blocked" to listOf(Category.NEVER_SUSPEND, false, false, false),
            "ns.essential" to listOf(Category.NEVER_SUSPEND, false, true, false),
            "noicon" to listOf(Category.OUT_OF_SCOPE, false, false, false),
            "system.home" to listOf(Category.OUT_OF_SCOPE, false, false, false),
            "home.essential" to listOf(Category.ESSENTIAL, false, false, false),
            "home.other" to listOf(Category.BLOCKED, true, false, false),
            "allowed" to listOf(Category.ALLOWED, true, true, true),
            "gated.over" to listOf(Category.GATED, true, true, true),
            "gated.session" to listOf(Category.GATED, false, true, false),
            "gated" to listOf(Category.GATED, true, true, false),
            "unknown" to listOf(Category.BLOCKED, true, false, false),
        )
        // Over limit suspends both the ALLOWED app and a GATED one, even during a live session. A
        // session lifts suspension only for a gated app under its limit. A gated app with no
        // session stays suspended but visible.
        assertEquals(expected, decide(input).associate { it.packageName to listOf(it.category, it.suspend, it.visible, it.limitReached) })
    }

    @Test
    fun tagForShowsLimitThenSessionThenOpens() {
        val now = 1_700_000_000_000
        // The day is taken in the system zone, so the opens count in gw belongs to today.
        val day = LocalDate.ofInstant(Instant.ofEpochMilli(now), ZoneId.systemDefault()).toString()
        // The over flag fills both the fourth and the last argument, so one switch marks the
        // decision as over its limit.
        fun d(category: Category, over: Boolean = false) = Decision("a", "A", category, over, "", true, false, over)
        // There is one session for a, whose first time is a minute before now. The default endsAt
        // is one millisecond in the past, so the session has expired and only the opens count can
        // produce a tag.
        fun gw(opens: Int, endsAt: Long = now - 1) =
            GatewayState(mapOf("a" to GateSession(now - 60_000, endsAt)), day, mapOf("a" to opens))
        // This is a 20 minute limit with 8 minutes used, so 12 minutes remain.
        val status = LimitStatus("a", 20 * 60_000, 8 * 60_000, false)

        // Limit reached outranks a session that still runs for another minute.
        assertEquals(Tag("limit reached"), tagFor(d(Category.GATED, over = true), status, gw(0, now + 60_000), null, now))
        // A session ending 300 000 ms from now shows as 5m, marked strong, ahead of the opens
        // count.
        assertEquals(Tag("5m left", strong = true), tagFor(d(Category.GATED), status, gw(3, now + 300_000), null, now))
        // With the session expired and settings null, 2 opens today leave 1, so the default allows
        // 3 a day.
        assertEquals(Tag("1 open left"), tagFor(d(Category.GATED), status, gw(2), null, now))
        // A setting of 2 opens per day with 2 used leaves none, even without a limit status.
        assertEquals(Tag("no opens left"), tagFor(d(Category.GATED), null, gw(2), GateSettings(maxOpensPerDay = 2), now))
        // Opens counted on a stale day are ignored, which gives the full default of 3.
        assertEquals(Tag("3 opens left"), tagFor(d(Category.GATED), null, gw(2).copy(opensDay = "2000-01-01"), null, now))
        // For an ALLOWED app, 20 − 8 gives 12m left. Used equal to the limit reads as reached even
        // though the decision isn't over. No status means no tag.
        assertEquals(Tag("12m left"), tagFor(d(Category.ALLOWED), status, gw(0), null, now))
        assertEquals(Tag("limit reached"), tagFor(d(Category.ALLOWED), status.copy(usedMs = status.limitMs), gw(0), null, now))
        assertEquals(null, tagFor(d(Category.ALLOWED), null, gw(0), null, now))
    }
}
