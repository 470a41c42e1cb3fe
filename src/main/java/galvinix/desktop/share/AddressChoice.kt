/*
 * Chooses the address that sharing announces and formats addresses for display. now reads the
 * override property first; without it, now ranks the IPv4 addresses of interfaces that are up, not
 * loopback and not virtual.
 */
package galvinix.desktop.share

import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface

/**
 * Picks the address a library is shared on: an IPv4 address on the local network, on an ordinary
 * interface before a VPN's. The system property [FIXED] names the address instead, so that two
 * copies on one machine can share over 127.0.0.1.
 */
object AddressChoice {
    const val FIXED = "galvinix.share.address"

    /** Names that VPN interfaces are given. */
    private val TUNNELS = listOf("tun", "tap", "wg", "utun", "ppp", "ipsec")

    fun now(): Chosen {
        // A set property wins over every interface and is never marked a tunnel; a host name is
        // resolved by InetAddress.getByName.
        System.getProperty(FIXED)?.takeIf { it.isNotBlank() }?.let { return Chosen(InetAddress.getByName(it.trim()), false) }
        val candidates = NetworkInterface.getNetworkInterfaces().toList()
            .filter { it.isUp && !it.isLoopback && !it.isVirtual }
            .flatMap { nic ->
                val tunnel = nic.isPointToPoint || TUNNELS.any { nic.name.startsWith(it) }
                nic.inetAddresses.toList()
                    .filter { it is Inet4Address && !it.isLinkLocalAddress && !it.isLoopbackAddress }
                    .map { Chosen(it, tunnel) }
            }
        // Ordinary interfaces first, and among them the private ranges of a home or office network.
        return candidates.minByOrNull { (if (it.tunnel) 2 else 0) + (if (it.address!!.isSiteLocalAddress) 0 else 1) }
            ?: Chosen(null, false)
    }

    /** How an address is shown to the user: `host:port`, an IPv6 host in brackets. */
    fun shown(host: String, port: Int): String = if (':' in host) "[$host]:$port" else "$host:$port"
}
