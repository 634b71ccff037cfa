/*
 * Result of Gate.check: either an existing session, the number of opens left today, or a spent
 * daily limit.
 */
package com.gardatix.gateway

sealed interface GateCheck {
    /** A live session for the app. */
    data class SessionOpen(val session: GateSession) : GateCheck

    /** The app may open, given [opensLeft] more times today. */
    data class Available(val opensLeft: Int) : GateCheck

    /** The daily opens, [max] of them, are spent. */
    data class NoOpensLeft(val max: Int) : GateCheck
}
