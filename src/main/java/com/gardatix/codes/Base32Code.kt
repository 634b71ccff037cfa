/*
 * creates and reads the Base32 codes: random draws characters from the alphabet with SecureRandom,
 * format splits a code into dash-joined groups of five, and normalize turns typed input back into
 * the ungrouped form that codes are compared in.
 */
package com.gardatix.codes

import java.security.SecureRandom

/**
 * formats and forgiving parsing for the Base32 codes.
 *
 * codes use the RFC 4648 alphabet (no 0, 1 or 8) and are shown in groups of
 * five joined by dashes. parsing maps those misreads back to O, I and B, so a
 * hurried 0 where an O was intended still matches.
 */
object Base32Code {

    const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
    private val random = SecureRandom()

    /** a random ungrouped code of [length] characters; group it with [format] for display. */
    fun random(length: Int): String = buildString(length) {
        repeat(length) { append(ALPHABET[random.nextInt(ALPHABET.length)]) }
    }

    /** strip spaces/dashes, upper-case, and fold the usual misreads to the canonical chars. */
    fun normalize(input: String): String = buildString(input.length) {
        for (raw in input.uppercase()) {
            when {
                // e.g. "af23h-0kx1p" becomes "AF23HOKXIP": the dash is dropped, 0 turns into O and
                // 1 into I.
                raw.isWhitespace() || raw == '-' -> Unit // drop separators
                raw == '0' -> append('O')
                raw == '1' -> append('I')
                raw == '8' -> append('B')
                else -> append(raw)
            }
        }
    }

    /** group a code for display: `AF23H-RKX7P`. */
    fun format(code: String): String =
        code.chunked(5).joinToString("-")
}
