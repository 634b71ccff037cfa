package com.gardatix.dns

import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.system.StructPollfd
import androidx.test.core.app.ApplicationProvider
import com.gardatix.FocusApp
import java.io.File
import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowLinux
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVpnService

/** Hands the tunnel a file as its TUN; Robolectric lacks the numeric address parser the builder uses. */
@Implements(VpnService.Builder::class)
class StandInTun {
    @RealObject lateinit var real: VpnService.Builder
    @Implementation fun addAddress(a: String, len: Int) = real
    @Implementation fun addRoute(a: String, len: Int) = real
    @Implementation fun addDnsServer(a: String) = real
    @Implementation fun establish(): ParcelFileDescriptor = pfd!!
    companion object { var pfd: ParcelFileDescriptor? = null }
}

/** The stand-in TUN is always readable. */
@Implements(className = "libcore.io.Linux")
class PollReady : ShadowLinux() {
    @Implementation fun poll(fds: Array<StructPollfd>, timeoutMs: Int): Int { Thread.sleep(5); return 1 }
}

fun await(what: String, ok: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!ok()) {
        check(System.currentTimeMillis() < end) { "timed out: $what" }
        Thread.sleep(20); ShadowLooper.idleMainLooper()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInTun::class, PollReady::class])
class FilterServiceTest {
    private val app = ApplicationProvider.getApplicationContext<FocusApp>()
    private fun ip(s: String) = InetAddress.getByName(s).address

    @Test
    fun serviceLoadsRulesAndAnswersABlockedQueryThroughTheTunnel() {
        ShadowVpnService.setPrepareResult(null)
        val q = DnsMessage.query(DnsQuery(0x1234, 0x0100, "", DnsMessage.TYPE_A, 1), "m.facebook.com")
        val packet = IpPacket.build(UdpPacket(ip(DnsTunnel.V4_ADDRESS), ip(DnsTunnel.V4_DNS), 40000, 53, q))
        val tun = File(app.cacheDir, "tun").apply { writeBytes(packet) }
        StandInTun.pfd = ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE)

        Robolectric.buildService(FilterVpnService::class.java).create().startCommand(0, 1)
        await("running") { DnsFilter.status.value.state == "running" }
        val rules = DnsFilter.rules
        assertEquals(Verdict.Block("list:social", "facebook.com"), rules.decide("m.facebook.com"))
        assertEquals(Verdict.Rewrite("forcesafesearch.google.com"), rules.decide("google.com"))
        assertEquals(Verdict.Forward, rules.decide("example.com"))

        await("reply") { tun.length() > packet.size }
        val out = tun.readBytes().copyOfRange(packet.size, tun.length().toInt())
        val reply = (IpPacket.parse(out, out.size) as TunPacket.Udp).packet
        assertEquals(40000, reply.dstPort)
        assertEquals(DnsMessage.NXDOMAIN, DnsMessage.rcode(reply.payload))
        assertEquals(0x1234, DnsMessage.u16(reply.payload, 0))
        assertEquals("facebook.com", DnsFilter.recent.value.single().entry)
    }
}
