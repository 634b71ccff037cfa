/*
 * Parse result per tunnel packet: parsed UDP, or else the IP version, protocol and destination.
 */
package com.gardatix.dns

sealed interface TunPacket {
    data class Udp(val packet: UdpPacket) : TunPacket

    /** Anything other than a parsed UDP packet. */
    data class Other(val ipVersion: Int, val protocol: Int, val dst: ByteArray?) : TunPacket
}
