/*
 * Endpoints and payload of one UDP datagram; a 16-byte source address means IPv6, any other length
 * IPv4.
 */
package com.gardatix.dns

/** A UDP payload plus the addresses and ports needed to answer it. */
class UdpPacket(
    val src: ByteArray,
    val dst: ByteArray,
    val srcPort: Int,
    val dstPort: Int,
    val payload: ByteArray,
) {
    val isIpv6: Boolean get() = src.size == 16
}
