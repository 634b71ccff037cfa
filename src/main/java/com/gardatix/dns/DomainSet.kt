/*
 * Holds a fixed set of domain names packed into one byte array with an offset index, built once by
 * of or loaded by readFrom, and answers membership questions by binary search. of encodes names as
 * ASCII, sorts them by unsigned byte order with compareBytes and drops duplicates, so the order
 * containsExact relies on holds for every built set. compare applies that same ordering between
 * one stored entry and a query key. matchingEntry tries the whole name and then each parent suffix
 * through containsExact. writeTo and readFrom share one layout, so a written set reads back with
 * the same offsets and bytes.
 */
package com.gardatix.dns

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.InputStream
import java.io.OutputStream

/**
 * An immutable set of domain names stored as one packed byte blob + offset index.
 * Entries are kept sorted by their bytes, so matching is a binary search.
 *
 * Lookups compare raw ASCII bytes without case folding; callers pass names
 * already lowercased and without a trailing dot.
 */
class DomainSet private constructor(
    private val blob: ByteArray,
    /** Start offset of each entry in [blob]; last element == blob.size. */
    private val offsets: IntArray,
) {
    /**
     * Offsets carry one trailing element marking the end of the blob, so n entries need n + 1
     * offsets; EMPTY has a single offset and size 0.
     */
    val size: Int get() = offsets.size - 1

    /** True if [name] is one of these domains or a (sub)domain of one. */
    fun matches(name: String): Boolean = matchingEntry(name) != null

    /**
     * The entry (parent domain) that [name] matches — either [name] itself or
     * an ancestor in the set — or null if none match. Same semantics as
     * [matches].
     */
    fun matchingEntry(name: String): String? {
        // Subdomain rule: walk the candidate and each parent, trying an
        // exact lookup at each level. Bounded by the label count of the name.
        var i = 0
        while (true) {
            // Example: for a.b.com, i goes 0, 2, 4, so the candidates are a.b.com, b.com and com;
            // each substring starts right after a dot, so no label is ever split.
            val candidate = if (i == 0) name else name.substring(i)
            if (containsExact(candidate)) return candidate
            val dot = name.indexOf('.', i)
            // No dot at or after i means the last label was just tried without a hit.
            if (dot < 0) return null
            i = dot + 1
        }
    }

    /** Exact (non-suffix) membership. Input [name] must be case-folded. */
    fun containsExact(name: String): Boolean {
        val key = name.toByteArray(Charsets.US_ASCII)
        var lo = 0
        // On an empty set hi is -1, so the loop is skipped and the result is false.
        var hi = size - 1
        while (lo <= hi) {
            // ushr keeps the midpoint non-negative even if lo + hi overflows Int.
            val mid = (lo + hi) ushr 1
            val cmp = compare(mid, key)
            when {
                cmp < 0 -> lo = mid + 1
                cmp > 0 -> hi = mid - 1
                else -> return true
            }
        }
        return false
    }

    /** Compares entry [i] against [key], like String.compareTo over bytes. */
    private fun compare(i: Int, key: ByteArray): Int {
        val start = offsets[i]
        // Entry length is the gap to the next offset; the trailing sentinel makes this valid for
        // the last entry too.
        val len = offsets[i + 1] - start
        val n = minOf(len, key.size)
        for (j in 0 until n) {
            // Masking with 0xFF compares bytes as unsigned, the same rule compareBytes uses, so
            // search order matches build order.
            val d = (blob[start + j].toInt() and 0xFF) - (key[j].toInt() and 0xFF)
            if (d != 0) return d
        }
        // With a shared prefix the shorter sorts first: entry com against key com.au gives 3 - 6 =
        // -3.
        return len - key.size
    }

    /** File format: MAGIC(4) count(4) offsets.. totalLen(4) blob. */
    fun writeTo(out: OutputStream) {
        // An already buffered stream is used as is rather than wrapped a second time.
        val d = DataOutputStream(if (out is BufferedOutputStream) out else BufferedOutputStream(out))
        d.writeInt(MAGIC)
        // Writes offsets.size, the entry count plus one, which readFrom uses directly as the array
        // length.
        d.writeInt(offsets.size)
        for (o in offsets) d.writeInt(o)
        d.writeInt(blob.size)
        d.write(blob)
        // Flushing pushes buffered bytes into out; the stream is left open for the caller.
        d.flush()
    }

    companion object {
        private const val MAGIC = 0x46504453 // "FPDS"

        /**
         * One sentinel offset of 0 and an empty blob give size 0, so it matches no name.
         */
        val EMPTY = DomainSet(ByteArray(0), intArrayOf(0))

        /** Builds a set from [names]; they are sorted by their ASCII bytes and de-duplicated. */
        fun of(names: Collection<String>): DomainSet {
            // Sorting the encoded bytes rather than the strings keeps the order identical to what
            // compare expects.
            val sorted = names.asSequence()
                .map { it.toByteArray(Charsets.US_ASCII) }
                .sortedWith { a, b -> compareBytes(a, b) }
                .toList()
            // De-duplicate adjacent duplicates.
            val unique = ArrayList<ByteArray>(sorted.size)
            for (n in sorted) {
                // Sorting puts equal names next to each other, so checking the last kept entry
                // suffices: a, a, b becomes a, b.
                if (unique.isEmpty() || compareBytes(unique.last(), n) != 0) unique.add(n)
            }
            val offsets = IntArray(unique.size + 1)
            var pos = 0
            for ((i, n) in unique.withIndex()) {
                // Example: entries ab and cde get offsets 0, 2, 5, and the blob is 5 bytes long.
                offsets[i] = pos
                pos += n.size
            }
            offsets[unique.size] = pos
            val blob = ByteArray(pos)
            for ((i, n) in unique.withIndex()) System.arraycopy(n, 0, blob, offsets[i], n.size)
            return DomainSet(blob, offsets)
        }

        fun readFrom(input: InputStream): DomainSet {
            val d = DataInputStream(if (input is BufferedInputStream) input else BufferedInputStream(input))
            // The magic check rejects a foreign file before any length is read.
            require(d.readInt() == MAGIC) { "not a domain set file" }
            val offsets = IntArray(d.readInt()) { d.readInt() }
            val blob = ByteArray(d.readInt())
            // readFully waits until the blob is full, or throws EOFException if the stream ends
            // first.
            d.readFully(blob)
            return DomainSet(blob, offsets)
        }

        private fun compareBytes(a: ByteArray, b: ByteArray): Int {
            val n = minOf(a.size, b.size)
            for (j in 0 until n) {
                val d = (a[j].toInt() and 0xFF) - (b[j].toInt() and 0xFF)
                if (d != 0) return d
            }
            // Same tie rule as compare: a prefix sorts before the longer name.
            return a.size - b.size
        }
    }
}
