/*
 * Enforces a daily open limit and a timed session per app over an immutable GatewayState. check
 * reads the state. start, end and expire return a changed copy, so callers must keep the returned
 * state for later calls.
 */
package com.gardatix.gateway

import com.gardatix.config.GateSettings

/** Decides whether an app may open, based on its live session and its opens today. */
object Gate {

    /**
     * Whether [pkg] may open right now:
     *  - a live session always wins;
     *  - otherwise a fresh session needs one of the daily opens left;
     *  - when the opens are spent the result is [GateCheck.NoOpensLeft].
     */
    fun check(
        state: GatewayState,
        pkg: String,
        s: GateSettings,
        today: String,
        now: Long,
    ): GateCheck {
        // A live session is returned before the opens are counted, so an app in a live session
        // never gets NoOpensLeft.
        state.active(now)[pkg]?.let { return GateCheck.SessionOpen(it) }
        val opens = state.opensOn(today, pkg)
        // With maxOpensPerDay 3, three opens give NoOpensLeft(3) and one open gives Available(2).
        return if (opens >= s.maxOpensPerDay) {
            GateCheck.NoOpensLeft(s.maxOpensPerDay)
        } else {
            GateCheck.Available(s.maxOpensPerDay - opens)
        }
    }

    /** Record a fresh session for [pkg] and spend one of today's opens. */
    fun start(
        state: GatewayState,
        pkg: String,
        s: GateSettings,
        today: String,
        now: Long,
    ): GatewayState {
        // The opens map is keyed per day; clear it when the day rolls over.
        val opens = if (state.opensDay == today) state.opens else emptyMap()
        // Minutes are turned into milliseconds: 15 minutes from now 1000 ends at 901000.
        val session = GateSession(startedAt = now, endsAt = now + s.maxSessionMinutes * 60_000L)
        return state.copy(
            sessions = state.active(now) + (pkg to session),
            opensDay = today,
            opens = opens + (pkg to ((opens[pkg] ?: 0) + 1)),
        )
    }

    /** Drop the session for [pkg]. */
    fun end(state: GatewayState, pkg: String): GatewayState =
        state.copy(sessions = state.sessions - pkg)

    /** Keep only the sessions still active at [now]. */
    fun expire(state: GatewayState, now: Long): GatewayState =
        state.copy(sessions = state.active(now))
}
