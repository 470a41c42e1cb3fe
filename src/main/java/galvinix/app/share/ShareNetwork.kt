package galvinix.app.share

import java.net.InetAddress

/** The address a library is shared on, and word of when it changes. */
interface ShareNetwork {
    /** Null when the machine has no address to share on. */
    fun address(): InetAddress?

    /** Calls [onChange] after the address changes, until the handle is closed. */
    fun watch(onChange: () -> Unit): AutoCloseable
}
