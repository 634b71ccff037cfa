/*
 * Plain JVM tests for the DNS filter's building blocks: DomainSet matching and serialization, the
 * order of FilterRules.decide, BlocklistParser line handling, DnsMessage parsing and CNAME
 * replies, IpPacket checksums and validation, and DnsTunnel.parseCidr. The private helpers build
 * wire-format bytes from readable hex so the expected packets can be written inline.
 */
package com.gardatix.dns

import java.io.ByteArrayOutputStream
import java.net.InetAddress
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class DnsRulesTest {
    /**
     * Spaces are ignored and each pair of hex digits becomes one byte, so "abcd 0100" gives four
     * bytes.
     */
    private fun hex(s: String) = s.replace(" ", "").chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    /**
     * Encodes a name in DNS wire form: each label is preceded by its length byte, and a zero byte
     * ends the name. For example, "a.com" becomes "01 61 03 636f6d 00". Letter case is kept.
     */
    private fun name(s: String) = s.split('.').joinToString("") { l ->
        "%02x".format(l.length) + l.toByteArray().joinToString("") { "%02x".format(it) }
    } + "00"
    /**
     * Reads a big-endian 16-bit value; the masks stop sign extension, so the bytes 0x69 and 0xec
     * give 0x69ec.
     */
    private fun u16(b: ByteArray, i: Int) = ((b[i].toInt() and 0xff) shl 8) or (b[i + 1].toInt() and 0xff)
    private fun ip(s: String) = InetAddress.getByName(s).address

    @Test
    fun domainSetMatchesSubdomainsAndSurvivesWriteRead() {
        val names = (0 until 300).map { "n$it.example" } + "b.co"
        // 301 distinct names plus five repeats: duplicates collapse, so the size is 301 both
        // before and after the round trip.
        val set = DomainSet.of(names + names.take(5))
        val copy = DomainSet.readFrom(ByteArrayOutputStream().also { set.writeTo(it) }.toByteArray().inputStream())
        for (s in listOf(set, copy)) {
            assertEquals(301, s.size)
            assertTrue(names.all { s.containsExact(it) })
            assertEquals("n42.example", s.matchingEntry("a.b.n42.example"))
            // Matches happen only at label boundaries: "xn42.example" does not match
            // "n42.example", and the bare parent "example" is not an entry.
            assertNull(s.matchingEntry("xn42.example"))
            assertNull(s.matchingEntry("example"))
        }
        // Twelve zero bytes are not a valid serialized set, and readFrom throws
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { DomainSet.readFrom(ByteArray(12).inputStream()) }
    }

    @Test
    fun filterRulesCheckAlwaysSafeSearchAllowManualThenListsInOrder() {
        val rules = FilterRules(
            lists = linkedMapOf(
                "first" to DomainSet.of(listOf("shared.com", "x.example.com")),
                "second" to DomainSet.of(listOf("shared.com", "only.com", "ok.example.com")),
            ),
            manualBlock = listOf("Example.com", "not a domain"),
            manualAllow = listOf("ok.example.com", "archive.org", "google.com"),
        )
        // The built-in "always" block wins over the manual allow for archive.org.
        assertEquals(Verdict.Block("always", "archive.org"), rules.decide("web.archive.org"))
        // Safe-search rewriting ignores case and a trailing dot, and it wins over the manual allow
        // of google.com.
        assertEquals(Verdict.Rewrite("forcesafesearch.google.com"), rules.decide("WWW.Google.co.uk."))
        assertEquals(Verdict.Rewrite("restrict.youtube.com"), rules.decide("m.youtube.com"))
        // Only some YouTube hosts are rewritten: "m." is, "music." forwards.
        assertEquals(Verdict.Forward, rules.decide("music.youtube.com"))
        // The manual allow of ok.example.com beats the manual block of example.com for its
        // subdomains.
        assertEquals(Verdict.Forward, rules.decide("a.ok.example.com"))
        // The manual block wins over list "first", which also holds x.example.com.
        assertEquals(Verdict.Block("manual", "example.com"), rules.decide("x.example.com"))
        // Lists are checked in map order, so "first" claims shared.com before "second" does.
        assertEquals(Verdict.Block("list:first", "shared.com"), rules.decide("cdn.shared.com"))
        assertEquals(Verdict.Block("list:second", "only.com"), rules.decide("only.com"))
        assertEquals(Verdict.Forward, rules.decide("."))
    }

    @Test
    fun parserReadsHostsPlainAndAdblockLinesAndChecksEachLabel() {
        // Covers comments, hosts lines, adblock syntax, wildcards and invalid labels; only five
        // names survive.
        val lines = """
            # comment
            0.0.0.0 ads.example.com # trailing
            127.0.0.1	localhost
            ::1 ip6-localhost
            Tracker.Example.NET.
            ||adblock.example.org^${'$'}third-party
            *.wild.example.com
            ! abp comment
            [Adblock Plus 2.0]
            -bad.example.com
            bad-.example.com
            a..b.com
            single
            1.2.3.4
            ${"x".repeat(64)}.com
            under_score.example.com
        """.lines()
        // The parser strips "||…^$options", "*." and trailing dots, and lowercases names. It drops
        // single labels, bare IPs, hyphen-edged labels, empty labels and labels longer than 63
        // characters, but accepts underscores. Output keeps input order.
        assertEquals(
            listOf("ads.example.com", "tracker.example.net", "adblock.example.org", "wild.example.com", "under_score.example.com"),
            BlocklistParser.parse(lines.asSequence()).toList(),
        )
    }

    @Test
    fun dnsMessageParsesQueriesRefusesLoopsAndBuildsCnameReplies() {
        // Header fields: ID abcd, flags 0100 (recursion desired only), one question; then the
        // name, QTYPE 1 (A) and QCLASS 1 (IN). The name comes back lowercased.
        val q = DnsMessage.parseQuery(hex("abcd 0100 0001 0000 0000 0000" + name("WWW.Google.com") + "0001 0001"))
        assertEquals(DnsQuery(0xabcd, 0x0100, "www.google.com", 1, 1), q)
        // Flags 8180 have the response bit set, so the message is not treated as a query.
        assertNull(DnsMessage.parseQuery(hex("abcd 8180 0001 0000 0000 0000" + name("a.com") + "0001 0001")))
        // Two questions are refused, as are a compression pointer (c00c) in the question name and
        // a name cut off mid-label.
        assertNull(DnsMessage.parseQuery(hex("abcd 0100 0002 0000 0000 0000" + name("a.com") + "0001 0001")))
        assertNull(DnsMessage.parseQuery(hex("abcd 0100 0001 0000 0000 0000 c00c 0001 0001")))
        assertNull(DnsMessage.parseQuery(hex("abcd 0100 0001 0000 0000 0000 0561 62")))

        val target = "forcesafesearch.google.com"
        // The upstream answer for the rewrite target holds an A record that points back to the
        // question (c00c), with TTL 0x0e10 = 3600, and a TXT record (type 0x0010).
        val upstream = hex("abcd 8180 0001 0002 0000 0000" + name(target) + "0001 0001" +
            "c00c 0001 0001 00000e10 0004 d8ef2678" + "c00c 0010 0001 00000e10 0002 0178")
        // Expected reply: the client's ID and original question, then a CNAME (type 5) from the
        // original name to the target, with TTL 0x12c = 300 and RDLENGTH 0x1c = 28, the encoded
        // target length (16 + 7 + 4 + 1). The A record follows under the full target name instead
        // of a pointer, and the TXT record is dropped.
        assertArrayEquals(
            hex("abcd 8180 0001 0002 0000 0000" + name("www.google.com") + "0001 0001" +
                name("www.google.com") + "0005 0001 0000012c 001c" + name(target) +
                name(target) + "0001 0001 00000e10 0004 d8ef2678"),
            DnsMessage.cnameReply(q!!, target, upstream),
        )
    }

    @Test
    fun ipPacketsCarryCorrectChecksumsAndOnlyWholeUdpParses() {
        val abc = "abc".toByteArray()
        val v4 = IpPacket.build(UdpPacket(ip("10.111.222.2"), ip("10.111.222.1"), 53, 40000, abc))
        // Byte 10 is the IPv4 header checksum and byte 26 the UDP checksum (20-byte header + 6);
        // for IPv6 the UDP checksum sits at 46 (40 + 6).
        assertEquals(0x69ec, u16(v4, 10))
        assertEquals(0xce1d, u16(v4, 26))
        val v6 = IpPacket.build(UdpPacket(ip("fd66:f0c5:5e00::2"), ip("fd66:f0c5:5e00::1"), 53, 40000, abc))
        assertEquals(0x06a3, u16(v6, 46))

        // Only the first `length` bytes are parsed; the 50 trailing bytes are ignored.
        val read = (IpPacket.parse(v6 + ByteArray(50), v6.size) as TunPacket.Udp).packet
        assertEquals(40000 to "abc", read.dstPort to String(read.payload))
        // 0x20 in byte 6 sets IPv4's More Fragments flag, so the fragment is not treated as whole
        // UDP.
        assertTrue(IpPacket.parse(v4.copyOf().also { it[6] = 0x20 }, v4.size) is TunPacket.Other)
        // Byte 25 is the low byte of the UDP length; 12 disagrees with the 11 bytes actually
        // present (8 + 3).
        assertTrue(IpPacket.parse(v4.copyOf().also { it[25] = 12 }, v4.size) is TunPacket.Other)
        // Protocol 6 (TCP) in byte 9 is passed through as Other and carries its protocol number.
        assertEquals(6, (IpPacket.parse(v4.copyOf().also { it[9] = 6 }, v4.size) as TunPacket.Other).protocol)
    }

    @Test
    fun parseCidrTakesAddressesWithValidPrefixesOnly() {
        // Surrounding whitespace is trimmed, and a bare address gets the full prefix: 32 for IPv4,
        // 128 for IPv6.
        assertEquals(InetAddress.getByName("1.1.1.1") to 32, DnsTunnel.parseCidr(" 1.1.1.1 "))
        assertEquals(InetAddress.getByName("2606:4700::") to 32, DnsTunnel.parseCidr("2606:4700::/32"))
        assertEquals(128, DnsTunnel.parseCidr("2620:fe::fe")!!.second)
        // A prefix of 0 or one above the family maximum is rejected, as are non-numeric or
        // repeated prefixes, hostnames, empty input and a missing address.
        for (bad in listOf("1.2.3.4/0", "1.2.3.4/33", "::1/129", "1.2.3.4/x", "1.2.3.0/8/9", "dns.google", "", "/8")) {
            assertNull(bad, DnsTunnel.parseCidr(bad))
        }
    }
}
