package com.gardatix.dns

import java.io.ByteArrayOutputStream

/**
 * Minimal DNS wire codec: parses the question of a query, builds queries, empty replies and
 * CNAME replies.
 */
object DnsMessage {

    const val TYPE_A = 1
    const val TYPE_CNAME = 5
    const val TYPE_AAAA = 28

    /** HTTPS/SVCB record type. */
    const val TYPE_HTTPS = 65

    const val CLASS_IN = 1

    private const val HEADER = 12

    const val NOERROR = 0
    const val SERVFAIL = 2
    const val NXDOMAIN = 3

    class Malformed(msg: String) : Exception(msg)

    /**
     * Parses the question section of a query. Returns null for anything we should not touch
     * (replies, non-standard opcodes, packets without exactly one question, garbage).
     */
    fun parseQuery(msg: ByteArray): DnsQuery? {
        return try {
            if (msg.size < HEADER) return null
            val flags = u16(msg, 2)
            val isQuery = flags and 0x8000 == 0
            val opcode = (flags shr 11) and 0xF
            val qdCount = u16(msg, 4)
            if (!isQuery || opcode != 0 || qdCount != 1) return null

            val (name, afterName) = readName(msg, HEADER)
            if (afterName + 4 > msg.size) return null
            DnsQuery(
                id = u16(msg, 0),
                flags = flags,
                name = name,
                type = u16(msg, afterName),
                qclass = u16(msg, afterName + 2),
            )
        } catch (_: Malformed) {
            null
        }
    }

    /**
     * An empty reply with the given rcode. Keeps the original id and echoes the question.
     */
    fun reply(q: DnsQuery, rcode: Int): ByteArray {
        val out = ByteArrayOutputStream(64)
        header(out, q, rcode, answerCount = 0)
        question(out, q)
        return out.toByteArray()
    }

    /** A recursion-desired query for [name] with the id, type and class of [q]. */
    fun query(q: DnsQuery, name: String): ByteArray {
        val out = ByteArrayOutputStream(64)
        writeU16(out, q.id)
        writeU16(out, 0x0100) // RD
        writeU16(out, 1) // qdCount
        writeU16(out, 0) // anCount
        writeU16(out, 0) // nsCount
        writeU16(out, 0) // arCount
        out.write(encodeName(name))
        writeU16(out, q.type)
        writeU16(out, q.qclass)
        return out.toByteArray()
    }

    /**
     * A reply whose first answer is a CNAME from the query name to [target], followed by the
     * A, AAAA and CNAME answers of [upstream]. Other record types are dropped; the rcode is
     * taken from [upstream].
     */
    fun cnameReply(q: DnsQuery, target: String, upstream: ByteArray, ttl: Int = 300): ByteArray {
        val out = ByteArrayOutputStream(256)

        // Skip the upstream question section.
        if (upstream.size < HEADER) throw Malformed("short reply")
        val upstreamRcode = u16(upstream, 2) and 0xf
        val upstreamQd = u16(upstream, 4)
        var cursor = HEADER
        repeat(upstreamQd) {
            cursor = readName(upstream, cursor).second + 4
        }

        // Copy the upstream A, AAAA and CNAME answers; CNAME targets are written uncompressed.
        val upstreamRecords = ArrayList<ByteArray>()
        val upstreamAnCount = u16(upstream, 6)
        var acursor = cursor
        for (i in 0 until upstreamAnCount) {
            val (aname, next) = readName(upstream, acursor)
            acursor = next
            if (acursor + 10 > upstream.size) throw Malformed("truncated record")
            val atype = u16(upstream, acursor)
            val aclass = u16(upstream, acursor + 2)
            val attl = u32(upstream, acursor + 4)
            val rdlen = u16(upstream, acursor + 8)
            acursor += 10
            if (acursor + rdlen > upstream.size) throw Malformed("truncated rdata")
            var rdata: ByteArray? = null
            if (atype == TYPE_A) {
                rdata = upstream.copyOfRange(acursor, acursor + rdlen)
            } else if (atype == TYPE_AAAA) {
                rdata = upstream.copyOfRange(acursor, acursor + rdlen)
            } else if (atype == TYPE_CNAME) {
                rdata = encodeName(readName(upstream, acursor).first)
            }
            if (rdata != null) {
                upstreamRecords.add(record(aname, atype, aclass, attl, rdata))
            }
            acursor += rdlen
        }

        header(out, q, upstreamRcode, answerCount = 1 + upstreamRecords.size)
        question(out, q)
        out.write(record(q.name, TYPE_CNAME, CLASS_IN, ttl.toLong(), encodeName(target)))
        for (r in upstreamRecords) out.write(r)
        return out.toByteArray()
    }

    /** The rcode an upstream reply carries (low 4 bits), or -1 if it is too short. */
    fun rcode(reply: ByteArray): Int =
        if (reply.size >= 4) u16(reply, 2) and 0xF else -1

    // ── name coding ──────────────────────────────────────────────────────────

    /**
     * Reads a possibly-compressed name, lowercased. Returns the name and the offset just past
     * it at [start].
     */
    fun readName(msg: ByteArray, start: Int): Pair<String, Int> {
        val parts = StringBuilder()
        var pos = start
        var end = -1
        var hops = 0
        while (true) {
            if (pos >= msg.size) throw Malformed("name out of bounds")
            val len = msg[pos].toInt() and 0xFF
            when {
                len == 0 -> {
                    if (end < 0) end = pos + 1
                    break
                }
                len and 0xC0 == 0xC0 -> {
                    // RFC 1035 4.1.4: a pointer is two marker bits and a 14-bit offset where
                    // the name continues. At most 16 pointers are followed.
                    if (pos + 1 >= msg.size || ++hops > 16) throw Malformed("bad pointer")
                    if (end < 0) end = pos + 2
                    pos = ((len and 0x3F) shl 8) or (msg[pos + 1].toInt() and 0xFF)
                }
                len and 0xC0 == 0 -> {
                    if (pos + 1 + len > msg.size) throw Malformed("label out of bounds")
                    if (parts.isNotEmpty()) parts.append('.')
                    for (i in pos + 1..pos + len) {
                        parts.append((msg[i].toInt() and 0xFF).toChar().lowercaseChar())
                    }
                    pos += 1 + len
                }
                else -> throw Malformed("bad label type")
            }
            if (parts.length > 255) throw Malformed("name too long")
        }
        return parts.toString() to end
    }

    /** Encodes a dotted name as length-prefixed labels; empty labels are skipped, each label is at most 63 bytes. */
    fun encodeName(name: String): ByteArray {
        val out = ByteArrayOutputStream(name.length + 2)
        for (label in name.trimEnd('.').split('.')) {
            if (label.isEmpty()) continue
            val bytes = label.toByteArray(Charsets.ISO_8859_1)
            require(bytes.size <= 63) { "label too long" }
            out.write(bytes.size)
            out.write(bytes)
        }
        out.write(0)
        return out.toByteArray()
    }

    // ── building blocks ──────────────────────────────────────────────────────

    private fun header(out: ByteArrayOutputStream, q: DnsQuery, rcode: Int, answerCount: Int) {
        writeU16(out, q.id)
        // QR=1 response, RA=1, keep RD from the query, rcode in low bits.
        val flags = 0x8080 or (q.flags and 0x0100) or (rcode and 0xF)
        writeU16(out, flags)
        writeU16(out, 1) // qdCount
        writeU16(out, answerCount)
        writeU16(out, 0) // nsCount
        writeU16(out, 0) // arCount
    }

    private fun question(out: ByteArrayOutputStream, q: DnsQuery) {
        out.write(encodeName(q.name))
        writeU16(out, q.type)
        writeU16(out, q.qclass)
    }

    private fun record(
        name: String,
        type: Int,
        qclass: Int,
        ttl: Long,
        rdata: ByteArray,
    ): ByteArray {
        val out = ByteArrayOutputStream(name.length + rdata.size + 12)
        out.write(encodeName(name))
        writeU16(out, type)
        writeU16(out, qclass)
        writeU16(out, ((ttl shr 16) and 0xFFFF).toInt())
        writeU16(out, (ttl and 0xFFFF).toInt())
        writeU16(out, rdata.size)
        out.write(rdata)
        return out.toByteArray()
    }

    private fun writeU16(out: ByteArrayOutputStream, v: Int) {
        out.write((v shr 8) and 0xFF)
        out.write(v and 0xFF)
    }

    internal fun u16(msg: ByteArray, offset: Int): Int {
        if (offset + 1 >= msg.size) throw Malformed("out of bounds")
        return ((msg[offset].toInt() and 0xFF) shl 8) or (msg[offset + 1].toInt() and 0xFF)
    }

    private fun u32(msg: ByteArray, offset: Int): Long =
        (u16(msg, offset).toLong() shl 16) or u16(msg, offset + 2).toLong()
}
