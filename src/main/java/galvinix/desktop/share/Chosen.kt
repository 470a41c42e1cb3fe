package galvinix.desktop.share

import java.net.InetAddress

/** The address sharing would use now, and whether it belongs to a VPN's tunnel. */
data class Chosen(
    val address: InetAddress?,
    val tunnel: Boolean,
)
