/*
 * Single-method hook that opens an Mdns for a given local address.
 */
package galvinix.desktop.share

import java.net.InetAddress

fun interface MdnsOpener {
    fun open(address: InetAddress): Mdns
}
