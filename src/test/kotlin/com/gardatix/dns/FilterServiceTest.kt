package com.gardatix.dns

import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.system.StructPollfd
import androidx.test.core.app.ApplicationProvider
import com.gardatix.FocusApp
import com.gardatix.config.ConfigStore
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowLinux
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVpnService

/**
 * Hands the tunnel a file as its TUN, opened afresh on each establish; Robolectric lacks the
 * numeric address parser the builder uses.
 */
@Implements(VpnService.Builder::class)
class StandInTun {
    /**
     * Each builder stub returns the real builder so chained calls keep working.
     */
    @RealObject lateinit var real: VpnService.Builder
    @Implementation fun addAddress(a: String, len: Int) = real
    @Implementation fun addRoute(a: String, len: Int) = real
    @Implementation fun addDnsServer(a: String) = real
    /**
     * Opens whatever file `tun` names at the moment of the call, so changing `tun` before a
     * rebuild gives the new tunnel a different file; `tun` must be set first or `!!` throws.
     */
    @Implementation fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.open(tun!!, ParcelFileDescriptor.MODE_READ_WRITE)
    companion object { var tun: File? = null }
}

/**
 * The host's stand-in for protecting the upstream socket from the VPN: the JVM's DatagramSocket
 * has no Android descriptor to protect, and nothing here routes through the TUN.
 */
@Implements(VpnService::class)
class ProtectedSocket : ShadowVpnService() {
    /**
     * Always reports success, so the service goes on to use its upstream socket.
     */
    @Implementation fun protect(socket: DatagramSocket) = true
}

/** The stand-in TUN is always readable. */
@Implements(className = "libcore.io.Linux")
class PollReady : ShadowLinux() {
    /**
     * Reports one ready descriptor; the 5 ms sleep paces the loop that calls it.
     */
    @Implementation fun poll(fds: Array<StructPollfd>, timeoutMs: Int): Int { Thread.sleep(5); return 1 }
}

/**
 * Fails with "timed out: what" after 30 seconds. Between checks it sleeps 20 ms and runs pending
 * main-looper tasks, so work posted to the main thread can finish.
 */
fun await(what: String, ok: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!ok()) {
        check(System.currentTimeMillis() < end) { "timed out: $what" }
        Thread.sleep(20); ShadowLooper.idleMainLooper()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInTun::class, PollReady::class, ProtectedSocket::class])
class FilterServiceTest {
    private val app = ApplicationProvider.getApplicationContext<FocusApp>()
    private fun ip(s: String) = InetAddress.getByName(s).address
    private var service: ServiceController<FilterVpnService>? = null

    /** Starts the filter with an A query for [name], id [id], waiting in the stand-in TUN; returns its size. */
    private fun startWithQuery(id: Int, name: String): Int {
        // A null prepare result means no user consent is needed to start the VPN.
        ShadowVpnService.setPrepareResult(null)
        val q = DnsMessage.query(DnsQuery(id, 0x0100, "", DnsMessage.TYPE_A, 1), name)
        // The packet goes from the tunnel's own address to its DNS address, port 40000 to 53, as
        // an app's lookup would.
        val packet = IpPacket.build(UdpPacket(ip(DnsTunnel.V4_ADDRESS), ip(DnsTunnel.V4_DNS), 40000, 53, q))
        // The file holds only this packet, so its size marks where the reply begins.
        StandInTun.tun = File(app.cacheDir, "tun").apply { writeBytes(packet) }
        service = Robolectric.buildService(FilterVpnService::class.java).create().startCommand(0, 1)
        await("running") { DnsFilter.status.value.state == "running" }
        return packet.size
    }

    /** The DNS reply that the tunnel wrote after the query's [size] bytes. */
    private fun reply(size: Int): ByteArray {
        val tun = StandInTun.tun!!
        // Waits until the file grows past the query, then parses everything after it as one IP
        // packet.
        await("reply") { tun.length() > size }
        val out = tun.readBytes().copyOfRange(size, tun.length().toInt())
        val reply = (IpPacket.parse(out, out.size) as TunPacket.Udp).packet
        // The reply must go back to the query's source port.
        assertEquals(40000, reply.dstPort)
        return reply.payload
    }

    @After
    fun stop() {
        service?.destroy()
    }

    @Test
    fun serviceLoadsRulesAndAnswersABlockedQueryThroughTheTunnel() {
        // Rules come from the default config, whose "social" list covers facebook.com.
        val size = startWithQuery(0x1234, "m.facebook.com")
        val rules = DnsFilter.rules
        assertEquals(Verdict.Block("list:social", "facebook.com"), rules.decide("m.facebook.com"))
        assertEquals(Verdict.Rewrite("forcesafesearch.google.com"), rules.decide("google.com"))
        assertEquals(Verdict.Forward, rules.decide("example.com"))

        val reply = reply(size)
        // The blocked name is answered with NXDOMAIN and keeps the query's ID.
        assertEquals(DnsMessage.NXDOMAIN, DnsMessage.rcode(reply))
        assertEquals(0x1234, DnsMessage.u16(reply, 0))
        assertEquals("facebook.com", DnsFilter.recent.value.single().entry)

        // Two settings changes on the running filter, each rebuilding the tunnel: both take effect.
        StandInTun.tun = File(app.cacheDir, "idle").apply { createNewFile() }
        ConfigStore.update(app, "test") { it.copy(dns = it.dns.copy(blockDomains = listOf("example.com"))) }
        await("manual block") { DnsFilter.rules.decide("example.com") == Verdict.Block("manual", "example.com") }
        ConfigStore.update(app, "test") {
            it.copy(dns = it.dns.copy(lists = it.dns.lists.map { l -> if (l.id == "social") l.copy(enabled = false) else l }))
        }
        // Each change is awaited on its own, so the second rebuild is checked to keep the first
        // change as well as its own.
        await("social list off") { DnsFilter.rules.decide("m.facebook.com") == Verdict.Forward }
    }

    @Test
    fun allowedNameIsForwardedToTheUpstreamAndItsAnswerComesBack() {
        // The upstream is set before the service starts, so the first forward goes to the local
        // socket.
        ConfigStore.update(app, "test") { it.copy(dns = it.dns.copy(upstreams = listOf("127.0.0.1"))) }
        // The upstream: answers one query with its question and one A record (count at byte 7), 192.0.2.7.
        val upstream = DatagramSocket(53, InetAddress.getByName("127.0.0.1"))
        thread(isDaemon = true) {
            upstream.use { s ->
                val p = DatagramPacket(ByteArray(512), 512).also { s.receive(it) }
                // The answer record starts with pointer 0xC00C (offset 12, where the question name
                // begins), then type 1, class 1, TTL 60 and a 4-byte RDATA.
                val answer = DnsMessage.reply(DnsMessage.parseQuery(p.data.copyOf(p.length))!!, DnsMessage.NOERROR)
                    .also { it[7] = 1 } + byteArrayOf(0xC0.toByte(), 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4) + ip("192.0.2.7")
                s.send(DatagramPacket(answer, answer.size, p.socketAddress))
            }
        }
        val reply = reply(startWithQuery(0x4242, "focus.test"))
        assertEquals(0x4242, DnsMessage.u16(reply, 0))
        // The last four bytes of the reply are the A record's address.
        assertEquals("192.0.2.7", InetAddress.getByAddress(reply.copyOfRange(reply.size - 4, reply.size)).hostAddress)
    }
}
