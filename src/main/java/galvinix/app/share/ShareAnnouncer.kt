/*
 * Abstracts announcing a sharer on the network; None hands back a handle whose close does nothing.
 */
package galvinix.app.share

import java.net.InetAddress

/** Makes a shared library known on the local network; closing the handle withdraws it. */
interface ShareAnnouncer {
    fun announce(name: String, id: String, port: Int, address: InetAddress?): AutoCloseable

    /** Announces nothing. */
    companion object None : ShareAnnouncer {
        override fun announce(name: String, id: String, port: Int, address: InetAddress?) = AutoCloseable {}
    }
}
