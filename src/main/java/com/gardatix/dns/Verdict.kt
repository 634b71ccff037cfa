package com.gardatix.dns

/** Outcome of checking a DNS query. */
sealed interface Verdict {
    /** Block the query, with the [reason] and the matching [entry]. */
    data class Block(val reason: String, val entry: String) : Verdict

    /** Answer with [target] instead. */
    data class Rewrite(val target: String) : Verdict

    /** Pass the query on unchanged. */
    data object Forward : Verdict
}
