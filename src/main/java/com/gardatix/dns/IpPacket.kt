/*
 * Turns raw packets read from a tunnel into UDP datagrams, or into a short summary of anything
 * else, and builds complete IPv4 or IPv6 UDP reply packets. parse reads the version nibble and
 * hands off to parse4 or parse6. Each checks its header and passes the UDP bounds to udp. On the
 * way out, reply swaps the endpoints and calls build. build writes the IP header, then writeUdp
 * fills in the UDP header and a checksum that covers the pseudo-header.
 */
package com.gardatix.dns

/**
 * Just enough IP/UDP to read UDP packets from the tunnel and hand-build
 * their replies.
 */
object IpPacket {

    private const val PROTO_UDP = 17

    fun parse(buf: ByteArray, len: Int): TunPacket {
        // Empty input gives version 0, protocol -1 and no destination, the same result as an
        // unknown version.
        if (len < 1) return TunPacket.Other(0, -1, null)
        val version = (buf[0].toInt() and 0xff) ushr 4
        return when (version) {
            4 -> parse4(buf, len)
            6 -> parse6(buf, len)
            else -> TunPacket.Other(0, -1, null)
        }
    }

    private fun parse4(b: ByteArray, len: Int): TunPacket {
        if (len < 20) return TunPacket.Other(4, -1, null)
        // IHL counts 32-bit words, so shifting by 2 gives bytes: first byte 0x45 gives 5, which
        // means 20 bytes.
        val ihl = (b[0].toInt() and 0x0f) shl 2
        // Clamped to the bytes actually read, so a header that claims a larger length cannot send
        // later reads past the data.
        val totalLen = u16(b, 2).coerceAtMost(len)
        val proto = b[9].toInt() and 0xff
        val dst = b.copyOfRange(16, 20)
        // Masking with 0x3fff drops the don't-fragment bit and keeps the more-fragments flag and
        // the offset. Any nonzero value marks a fragment, and its UDP header may be missing or
        // split.
        val fragmented = (u16(b, 6) and 0x3fff) != 0
        if (proto != PROTO_UDP || fragmented || ihl < 20 || totalLen < ihl + 8) {
            return TunPacket.Other(4, proto, dst)
        }
        val src = b.copyOfRange(12, 16)
        return udp(src, dst, b, ihl, totalLen)?.let { TunPacket.Udp(it) }
            ?: TunPacket.Other(4, proto, dst)
    }

    private fun parse6(b: ByteArray, len: Int): TunPacket {
        if (len < 40) return TunPacket.Other(6, -1, null)
        val next = b[6].toInt() and 0xff
        // The IPv6 payload length leaves out the 40-byte fixed header, so it is added back before
        // clamping to len.
        val totalLen = (40 + u16(b, 4)).coerceAtMost(len)
        val dst = b.copyOfRange(24, 40)
        // Extension headers are not followed.
        if (next != PROTO_UDP || totalLen < 40 + 8) {
            return TunPacket.Other(6, next, dst)
        }
        val src = b.copyOfRange(8, 24)
        return udp(src, dst, b, 40, totalLen)?.let { TunPacket.Udp(it) }
            ?: TunPacket.Other(6, next, dst)
    }

    private fun udp(
        src: ByteArray,
        dst: ByteArray,
        b: ByteArray,
        off: Int,
        total: Int,
    ): UdpPacket? {
        // Rejects a UDP length shorter than its own 8-byte header or one that runs past the IP
        // total. For example, off 20 with length 30 against a total of 48 ends at 50, which gives
        // null and so Other.
        if (u16(b, off + 4) < 8 || off + u16(b, off + 4) > total) return null
        val udpLen = u16(b, off + 4)
        return UdpPacket(
            src = src,
            dst = dst,
            srcPort = u16(b, off),
            dstPort = u16(b, off + 2),
            payload = b.copyOfRange(off + 8, off + udpLen),
        )
    }

    /** The reply packet for a request: addresses and ports swapped. */
    fun reply(request: UdpPacket, payload: ByteArray): ByteArray = build(
        UdpPacket(
            src = request.dst,
            dst = request.src,
            srcPort = request.dstPort,
            dstPort = request.srcPort,
            payload = payload,
        ),
    )

    fun build(p: UdpPacket): ByteArray {
        val udpLen = 8 + p.payload.size
        if (p.isIpv6) {
            val out = ByteArray(40 + udpLen)
            // Version 6 goes in the top nibble, and traffic class and flow label stay zero. The
            // payload length written next is just the UDP length.
            out[0] = 0x60
            put16(out, 4, udpLen)
            out[6] = PROTO_UDP.toByte()
            out[7] = 64
            p.src.copyInto(out, 8); p.dst.copyInto(out, 24)
            writeUdp(out, 40, p, udpLen)
            return out
        }
        val out = ByteArray(20 + udpLen)
        // Version 4 with IHL 5: a 20-byte header and no options.
        out[0] = 0x45
        put16(out, 2, out.size)
        put16(out, 6, 0x4000) // don't fragment
        out[8] = 64; out[9] = PROTO_UDP.toByte()
        p.src.copyInto(out, 12); p.dst.copyInto(out, 16)
        // The header checksum is computed over only the 20 header bytes while its own field is
        // still zero.
        put16(out, 10, checksum(out, 0, 20, 0))
        writeUdp(out, 20, p, udpLen)
        return out
    }

    private fun writeUdp(out: ByteArray, off: Int, p: UdpPacket, udpLen: Int) {
        put16(out, off, p.srcPort)
        put16(out, off + 2, p.dstPort)
        put16(out, off + 4, udpLen)
        p.payload.copyInto(out, off + 8)
        // The UDP checksum covers the pseudo-header plus the UDP header and payload, with the
        // checksum field still zero while summing.
        val seed = pseudoHeaderSum(p.src, p.dst, udpLen, PROTO_UDP)
        val sum = checksum(out, off, udpLen, seed)
        put16(out, off + 6, if (sum == 0) 0xffff else sum) // 0 means "no checksum"
    }

    /** RFC 1071 ones-complement sum, folded to 16 bits. */
    fun checksum(b: ByteArray, off: Int, len: Int, seed: Long): Int {
        var sum = seed
        var i = off
        // Adds big-endian 16-bit words. An odd last byte is added next as the high byte, padded
        // with zero.
        while (i + 1 < off + len) {
            sum += ((b[i].toInt() and 0xff) shl 8) or (b[i + 1].toInt() and 0xff)
            i += 2
        }
        if (i < off + len) sum += (b[i].toInt() and 0xff) shl 8
        // Folds carries back in until the sum fits in 16 bits, so 0x12345 becomes 0x2346.
        while (sum ushr 16 != 0L) sum = (sum and 0xffff) + (sum ushr 16)
        return sum.inv().toInt() and 0xffff
    }

    private fun pseudoHeaderSum(src: ByteArray, dst: ByteArray, udpLen: Int, proto: Int): Long {
        var sum = 0L
        // Addresses are 4 or 16 bytes long, so stepping by 2 reads every byte as part of a word.
        for (addr in listOf(src, dst)) for (i in addr.indices step 2) sum += u16(addr, i)
        sum += proto
        sum += udpLen
        return sum
    }

    /**
     * Reads an unsigned big-endian 16-bit value from i and i+1.
     */
    private fun u16(b: ByteArray, i: Int) = ((b[i].toInt() and 0xff) shl 8) or (b[i + 1].toInt() and 0xff)

    private fun put16(b: ByteArray, i: Int, v: Int) {
        b[i] = (v ushr 8).toByte(); b[i + 1] = v.toByte()
    }
}
