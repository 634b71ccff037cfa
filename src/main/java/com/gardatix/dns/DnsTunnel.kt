/*
 * Runs a DNS-only VPN tunnel. start configures the builder so only the tunnel's DNS addresses and
 * the listed resolver ranges route into a TUN. A reader thread polls that TUN and hands port-53
 * UDP queries for the tunnel's DNS addresses to a bounded worker pool. Workers ask DnsFilter's
 * rules for a verdict, then forward the query upstream, answer NXDOMAIN, or resolve a rewrite
 * target, and write the reply through the shared output stream. Every other packet is counted and
 * dropped, and stop clears the running flag before closing the descriptor.
 */
package com.gardatix.dns

import android.app.PendingIntent
import android.content.Intent
import android.net.ConnectivityManager
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.system.StructPollfd
import com.gardatix.FocusLog
import com.gardatix.admin.AdminActivity
import com.gardatix.config.DnsSettings
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * The DNS TUN.
 *
 * Answers queries sent to the tunnel's own DNS addresses through the filter, and drops
 * anything else that is routed into it (the listed resolver addresses).
 *
 * The TUN is DNS-only. App traffic never touches it.
 */
class DnsTunnel(
    private val service: VpnService,
    private val settings: DnsSettings,
) {
    /**
     * Set only when establish succeeds; stop closes and clears it, which ends the tunnel.
     */
    private var pfd: ParcelFileDescriptor? = null

    /**
     * Written from every pool worker; writes are serialized on the stream itself.
     */
    private lateinit var out: FileOutputStream
    /**
     * Shared by start, stop, the reader thread and the workers; volatile so the reader sees stop's
     * write within one poll cycle.
     */
    @Volatile private var running = false
    private var reader: Thread? = null

    // Bounded pool: queries beyond the queue are discarded.
    private val workers = ThreadPoolExecutor(
        2, 8, 30L, TimeUnit.SECONDS,
        LinkedBlockingQueue(512),
        { r -> Thread(r, "dns-worker").apply { isDaemon = true } },
        ThreadPoolExecutor.DiscardPolicy(),
    )

    /**
     * Parsed once at construction, in settings order, which is the order exchange tries servers
     * in; entries that fail to parse are logged and left out, so an all-bad list leaves it empty
     * and every forward then fails.
     */
    private val upstreams: List<InetAddress> = settings.upstreams.mapNotNull { s ->
        runCatching { InetAddress.getByName(s.trim()) }.getOrElse {
            FocusLog.w(TAG, "bad upstream", "ip" to s)
            null
        }
    }

    /** Returns null on success, or an error string. */
    fun start(): String? {
        // Only the two DNS addresses are routed here, so the system resolver's queries enter the
        // TUN while other traffic bypasses it.
        val b = service.Builder()
            .setSession("GardaTix DNS filter")
            .setMtu(MTU)
            .addAddress(V4_ADDRESS, 32)
            .addAddress(V6_ADDRESS, 128)
            .addDnsServer(V4_DNS)
            .addDnsServer(V6_DNS)
            .addRoute(V4_DNS, 32)
            .addRoute(V6_DNS, 128)
            .setConfigureIntent(PendingIntent.getActivity(
                service, 1, Intent(service, AdminActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE,
            ))

        b.setMetered(false)

        // Route the listed resolver addresses into the TUN, where anything sent to them is
        // dropped. Upstreams are skipped so we can still reach them.
        var routed = 0
        for (entry in settings.resolverIps) {
            val (prefix, len) = parseCidr(entry) ?: run {
                FocusLog.w(TAG, "bad resolver entry", "entry" to entry)
                continue
            }
            // Compares the entry's parsed address with each upstream address, so an entry equal to
            // an upstream is not routed and exchange can still reach that server.
            if (prefix in upstreams) continue
            try {
                b.addRoute(prefix, len)
                routed++
            } catch (e: IllegalArgumentException) {
                FocusLog.w(TAG, "route rejected", "entry" to entry, "error" to e.message)
            }
        }

        for (pkg in settings.excludedApps) {
            try {
                b.addDisallowedApplication(pkg)
            } catch (e: Exception) {
                FocusLog.w(TAG, "excluded app not installed", "pkg" to pkg)
            }
        }

        // Both an exception and a null result from establish end start with an error string,
        // leaving pfd, out and running untouched.
        val fd = try {
            b.establish()
        } catch (e: Exception) {
            FocusLog.e(TAG, "establish failed", e)
            return "establish failed: ${e.message}"
        } ?: return "no VPN permission"

        pfd = fd
        out = FileOutputStream(fd.fileDescriptor)
        running = true
        // out and running are set before the reader starts, since the first query handed to a
        // worker may write at once.
        reader = thread(isDaemon = true, name = "dns-tun") { readLoop(fd) }

        FocusLog.i(TAG, "tunnel up",
            "resolverRoutes" to routed,
            "excluded" to settings.excludedApps.size,
            "upstreams" to upstreams.size)
        return null
    }

    /**
     * Clearing running first lets the reader exit within one poll timeout; then the workers are
     * interrupted, and only then is the descriptor closed, so writes that fail afterwards go
     * unlogged.
     */
    fun stop() {
        running = false
        reader?.join(2000)
        workers.shutdownNow()
        try { pfd?.close() } catch (_: IOException) {}
        pfd = null
        FocusLog.i(TAG, "tunnel down")
    }

    /** reader thread */
    private fun readLoop(fd: ParcelFileDescriptor) {
        val istr = FileInputStream(fd.fileDescriptor)
        val buf = ByteArray(0x7FFF)

        // Poll with a timeout instead of blocking in read(), so the loop notices `running`
        // going false.
        val pfds = arrayOf(StructPollfd().apply {
            this.fd = fd.fileDescriptor
            events = OsConstants.POLLIN.toShort()
        })
        while (running) {
            val n = try {
                // A zero result means the one-second timeout passed with nothing to read, so the
                // loop rechecks running; this keeps the reader inside stop's two-second join.
                if (Os.poll(pfds, 1000) <= 0) continue
                istr.read(buf)
            } catch (e: ErrnoException) {
                if (e.errno != OsConstants.EINTR && running) {
                    FocusLog.e(TAG, "poll failed", e)
                    Thread.sleep(200)
                }
                continue
            } catch (e: IOException) {
                if (running) { FocusLog.e(TAG, "tun read failed", e); Thread.sleep(200) }
                continue
            }
            if (n <= 0) continue

            // Only UDP port 53 to our own DNS addresses is answered; everything else is
            // refused, not forwarded.
            when (val pkt = IpPacket.parse(buf, n)) {
                is TunPacket.Udp -> if (pkt.packet.dstPort == 53 && isOurDns(pkt.packet.dst)) {
                    // With two core threads, later queries queue up to 512; only a full queue
                    // brings in more threads, up to eight, and past that the discard policy drops
                    // the query with no reply.
                    workers.execute { handle(pkt.packet) }
                } else drop(pkt.packet.dst, "udp:${pkt.packet.dstPort}")
                is TunPacket.Other -> drop(pkt.dst, "proto:${pkt.protocol}")
            }
        }
    }

    /**
     * Counted and logged. Each destination/kind pair is logged once, up to 200 entries.
     */
    private fun drop(dst: ByteArray?, what: String) {
        DnsFilter.countDropped()
        // A null or wrongly sized address logs as "?".
        val ip = dst?.let { runCatching { InetAddress.getByAddress(it).hostAddress }.getOrNull() } ?: "?"
        if (synchronized(loggedDrops) { loggedDrops.size < 200 && loggedDrops.add("$ip $what") }) {
            FocusLog.i(TAG, "dropped packet to resolver", "dst" to ip, "what" to what)
        }
    }
    private val loggedDrops = HashSet<String>()

    /** worker thread */
    private fun handle(p: UdpPacket) {
        DnsFilter.countQuery()
        val q = DnsMessage.parseQuery(p.payload)
        val resp = if (q == null) {
            // A payload the parser rejects is still forwarded as-is, so the upstream can answer
            // it.
            exchange(p.payload) ?: return       // unparseable and unresolvable: let it time out
        } else when (val v = DnsFilter.rules.decide(q.name)) {
            Verdict.Forward -> exchange(p.payload) ?: DnsMessage.reply(q, DnsMessage.SERVFAIL)
            is Verdict.Block -> {
                DnsFilter.recordBlocked(service, q.name, v, ownerOf(p))
                DnsMessage.reply(q, DnsMessage.NXDOMAIN)
            }
            is Verdict.Rewrite -> {
                DnsFilter.countRewrite()
                // Rewrite resolves the target only for A, AAAA and CNAME questions; any other type
                // gets an empty success reply.
                if (q.type != DnsMessage.TYPE_A && q.type != DnsMessage.TYPE_AAAA && q.type != DnsMessage.TYPE_CNAME) {
                    DnsMessage.reply(q, DnsMessage.NOERROR)     // NODATA: the name has no other records
                } else {
                    // A fresh query for the target name goes upstream, and its answer is placed
                    // under a CNAME from the asked name; a missing answer or a failure while
                    // building the reply gives SERVFAIL.
                    val sub = exchange(DnsMessage.query(q, v.target))
                    if (sub != null) runCatching { DnsMessage.cnameReply(q, v.target, sub) }.getOrNull()
                        ?: DnsMessage.reply(q, DnsMessage.SERVFAIL)
                    else DnsMessage.reply(q, DnsMessage.SERVFAIL)
                }
            }
        }
        // resp is never null here, because the only path without an answer returned early.
        write(IpPacket.reply(p, resp))
    }

    /** Try upstreams in order; null if none answered. */
    private fun exchange(query: ByteArray): ByteArray? {
        // Servers are tried one after another, each with its own socket and timeout, so three
        // unreachable upstreams cost about 2.5 seconds each before the failure is counted.
        for (server in upstreams) {
            try {
                // The return inside use leaves exchange directly, since use is inline, and the
                // socket is still closed.
                DatagramSocket().use { s ->
                    // Keeps our own query out of the TUN.
                    if (!service.protect(s)) error("protect failed")
                    s.soTimeout = UPSTREAM_TIMEOUT_MS
                    s.send(DatagramPacket(query, query.size, InetSocketAddress(server, 53)))
                    // Don't trust one receive: stray traffic can sit in the socket and hand us the
                    // wrong answer. Loop until the txid matches.
                    while (true) {
                        val buf = ByteArray(4096)
                        val r = DatagramPacket(buf, buf.size)
                        s.receive(r)
                        // The first two bytes of a DNS message are its ID, so a reply is accepted
                        // only when they equal the query's; a receive timeout throws and moves on
                        // to the next server.
                        if (r.length >= 2 && buf[0] == query[0] && buf[1] == query[1]) {
                            return buf.copyOf(r.length)
                        }
                    }
                }
            } catch (e: Exception) {
                FocusLog.d(TAG, "upstream failed", "server" to server.hostAddress, "error" to (e.message ?: e.javaClass.simpleName))
            }
        }
        DnsFilter.countFailure()
        return null
    }

    private fun write(pkt: ByteArray) {
        // Locking on the stream keeps each reply packet in one write, so concurrent workers never
        // interleave their bytes in the TUN.
        try { synchronized(out) { out.write(pkt) } }
        catch (e: IOException) {
            if (running) FocusLog.w(TAG, "tun write failed", "error" to e.message)
        }
    }

    /**
     * Which app asked — best-effort only; null when it can't be told.
     */
    private fun ownerOf(p: UdpPacket): String? = try {
        val cm = service.getSystemService(ConnectivityManager::class.java)
        // Any failure here, including a missing ConnectivityManager hitting the non-null
        // assertion, is caught and yields null.
        val uid = cm!!.getConnectionOwnerUid(
            OsConstants.IPPROTO_UDP,
            InetSocketAddress(InetAddress.getByAddress(p.src), p.srcPort),
            InetSocketAddress(InetAddress.getByAddress(p.dst), p.dstPort),
        )
        // A negative uid means no owner was found; a uid with no package name is reported as
        // "uid:" plus the number.
        if (uid < 0) null else service.packageManager.getNameForUid(uid) ?: "uid:$uid"
    } catch (e: Exception) { null }

    /**
     * Compared as raw bytes, so a 4-byte address can only equal the v4 DNS bytes and a 16-byte
     * address only the v6 ones.
     */
    private fun isOurDns(dst: ByteArray): Boolean =
        dst.contentEquals(V4_DNS_BYTES) || dst.contentEquals(V6_DNS_BYTES)

    companion object {
        private const val TAG = "dns"
        private const val MTU = 1500

        /** Private addresses: RFC 1918 (v4), RFC 4193 (v6). */
        const val V4_ADDRESS = "10.111.222.1"
        const val V4_DNS = "10.111.222.2"
        const val V6_ADDRESS = "fd66:f0c5:5e00::1"
        const val V6_DNS = "fd66:f0c5:5e00::2"

        private val V4_DNS_BYTES = InetAddress.getByName(V4_DNS).address
        private val V6_DNS_BYTES = InetAddress.getByName(V6_DNS).address

        private const val UPSTREAM_TIMEOUT_MS = 2500

        /** "1.1.1.1/32" or "2606:4700::/32" → address + prefix length, or null if the entry
         *  is malformed or the prefix length is out of range. */
        fun parseCidr(entry: String): Pair<InetAddress, Int>? {
            // A bare address splits into one part and an address with a prefix length into two;
            // "a/b/c" gives three and is rejected.
            val parts = entry.trim().split('/')
            // Only a dotted quad or something with a colon goes on to InetAddress, so no
            // name is ever looked up.
            if (parts.size > 2 || parts[0].isEmpty()) return null
            val hostLike = (parts[0].indexOf(':') >= 0) ||
                Regex("""\d{1,3}(\.\d{1,3}){3}""").matches(parts[0])
            if (!hostLike) return null
            val addr = runCatching { InetAddress.getByName(parts[0]) }.getOrNull() ?: return null
            val max = if (addr.address.size == 4) 32 else 128
            val len = if (parts.size == 2) parts[1].toIntOrNull() ?: return null else max
            if (len !in 1..max) return null
            return addr to len
        }
    }
}
