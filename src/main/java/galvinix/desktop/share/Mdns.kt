package galvinix.desktop.share

import java.net.InetAddress

/**
 * A multicast DNS responder that can both announce a name and resolve other peers'.
 *
 * @see JmdnsOpener
 */
interface Mdns {
    interface Heard {
        fun removed(name: String)

        /**
         * addresses and port are where that peer can be reached. The same name is later passed to
         * removed.
         */
        fun resolved(name: String, attributes: Map<String, String>, addresses: List<InetAddress>, port: Int)
    }

    fun register(name: String, port: Int, attributes: Map<String, String>)

    fun browse(heard: Heard)

    /**
     * In JmdnsResponder this also stops pending detail requests.
     */
    fun close()
}
