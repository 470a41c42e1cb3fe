package galvinix.desktop.web

import java.net.Inet6Address
import java.net.InetAddress

/** The page login of the network server; so far only which peers it lets near the page. */
class NetworkLogin {
    companion object {
        /** Loopback, and the private and link-local ranges of a home or office network (IPv6 fc00::/7 too). */
        fun private(peer: InetAddress): Boolean =
            peer.isLoopbackAddress || peer.isSiteLocalAddress || peer.isLinkLocalAddress ||
                (peer is Inet6Address && (peer.address[0].toInt() and 0xfe) == 0xfc)
    }
}
