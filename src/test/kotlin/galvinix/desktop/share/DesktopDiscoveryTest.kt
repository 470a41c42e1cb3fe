/*
 * Checks that DesktopDiscovery lists a library another instance announces on the same network, and
 * drops it once that announcement is closed. Bus takes the place of the real mDNS layer. Every
 * Mdns it opens shares one table of registered services and one list of browsers, so a register
 * through one instance reaches every browse through any other. The sharer announces two libraries.
 * The listener, built with "mine", must list only the other one, with its loopback address and
 * port, and must show an empty list after that announcement closes.
 */
package galvinix.desktop.share

import galvinix.app.share.FoundLibrary
import galvinix.app.share.ShareNetwork
import java.net.InetAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.Test
import kotlin.test.assertEquals

class DesktopDiscoveryTest {
    /** One in-memory network: what is registered reaches every browser, and closing withdraws it. */
    private class Bus : MdnsOpener {
        /**
         * Each registered name maps to its attributes, the address of the Mdns that registered it,
         * and its port.
         */
        private val services = mutableMapOf<String, Triple<Map<String, String>, InetAddress, Int>>()
        private val browsers = mutableListOf<Mdns.Heard>()

        @Synchronized
        override fun open(address: InetAddress): Mdns = object : Mdns {
            private val mine = mutableListOf<String>()

            // Locks the Bus rather than this object, so registers, browses and closes from
            // different opened instances never interleave on the shared table and list.
            override fun register(name: String, port: Int, attributes: Map<String, String>) = synchronized(this@Bus) {
                services[name] = Triple(attributes, address, port)
                mine += name
                browsers.forEach { it.resolved(name, attributes, listOf(address), port) }
            }

            override fun browse(heard: Mdns.Heard) = synchronized(this@Bus) {
                browsers += heard
                // A browser that arrives late first hears every service already registered, so it
                // makes no difference whether announce or browse runs first.
                services.forEach { (name, s) -> heard.resolved(name, s.first, listOf(s.second), s.third) }
            }

            override fun close() = synchronized(this@Bus) {
                // Only names registered through this instance are withdrawn, and every browser
                // hears removed for each of them.
                mine.forEach { name -> services.remove(name); browsers.forEach { it.removed(name) } }
            }
        }
    }

    private val loopback = object : ShareNetwork {
        // getByAddress with a host name and raw bytes does no name lookup.
        override fun address(): InetAddress = InetAddress.getByAddress("127.0.0.1", byteArrayOf(127, 0, 0, 1))
        override fun watch(onChange: () -> Unit) = AutoCloseable {}
    }

    @Test
    fun `a library announced on the network is listed until it goes`() = runBlocking<Unit> {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val bus = Bus()
        // The two instances differ only in their two constant flows; the listener's "mine" matches
        // the id of the second announcement, which the test expects to be left out.
        val sharer = DesktopDiscovery(bus, loopback, flowOf(false), flowOf(null), scope)
        val listener = DesktopDiscovery(bus, loopback, flowOf(true), flowOf("mine"), scope)
        try {
            val kitchen = sharer.announce("Kitchen", "lib-1", 47900, null)
            // The listener's own library is never listed.
            sharer.announce("This one", "mine", 47901, null)
            withTimeout(5_000) {
                // first suspends until discovery emits a non-empty list; comparing the whole list
                // also proves that "mine" was not listed.
                assertEquals(listOf(FoundLibrary("lib-1", "Kitchen", "127.0.0.1", 47900)), listener.found.first { it.isNotEmpty() })
                kitchen.close()
                listener.found.first { it.isEmpty() }
            }
        } finally {
            listener.close()
            sharer.close()
            // The scope is cancelled only after both instances close, because they were built on
            // it.
            scope.cancel()
        }
    }
}
