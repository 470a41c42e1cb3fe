package galvinix.desktop.share

import java.net.InetAddress
import java.security.SecureRandom
import java.util.Collections
import java.util.concurrent.Executors

import javax.jmdns.JmDNS
import javax.jmdns.ServiceEvent
import javax.jmdns.ServiceInfo
import javax.jmdns.ServiceListener

/**
 * Opens jmDNS responders. Each responder announces under its own randomly-named identity
 * rather than this machine's real hostname, bound to the given address.
 */
object JmdnsOpener : MdnsOpener {
    const val TYPE = "_galvinix._tcp.local."
    private val random = SecureRandom()

    override fun open(address: InetAddress): Mdns {
        // Four random bytes become eight hex digits, e.g. bytes 0a 1b 2c 3d give
        // "galvinix-0a1b2c3d". Each call yields a fresh name.
        val identity = ByteArray(4).also(random::nextBytes)
            .joinToString("") { "%02x".format(it) }
            .let { "galvinix-$it" }
        // Pairs the random name with the given address directly, so no lookup of the real hostname
        // happens.
        val dns = JmDNS.create(InetAddress.getByAddress(identity, address.address), identity)
        return JmdnsResponder(dns)
    }

    private class JmdnsResponder(private val dns: JmDNS) : Mdns {
        // A single daemon thread that asks for the details of names that were announced.
        private val asking = Executors.newSingleThreadExecutor { r -> Thread(r, "mdns-ask").apply { isDaemon = true } }

        override fun register(name: String, port: Int, attributes: Map<String, String>) {
            dns.registerService(ServiceInfo.create(TYPE, name, port, 0, 0, attributes))
        }

        override fun browse(heard: Mdns.Heard) {
            dns.addServiceListener(TYPE, object : ServiceListener {
                override fun serviceAdded(event: ServiceEvent) {
                    // Only an announcement arrives. Ask for the details ourselves, asynchronously,
                    // so the thread jmDNS invoked is not blocked; the answer then reaches serviceResolved.
                    val name = event.name
                    // The outer catch covers tasks rejected once close has shut the executor down.
                    // The inner catch keeps a failed request from being reported as an error.
                    runCatching { asking.execute { runCatching { dns.requestServiceInfo(TYPE, name, 1) } } }
                }
                override fun serviceRemoved(event: ServiceEvent) = heard.removed(event.name)
                override fun serviceResolved(event: ServiceEvent) {
                    // Without info there is nothing to report, so the peer stays unresolved.
                    val info = event.info ?: return
                    val txt = Collections.list(info.propertyNames).associateWith { name -> info.getPropertyString(name) }
                    heard.resolved(event.name, txt, info.inetAddresses.toList(), info.port)
                }
            })
        }

        /**
         * The executor stops first, so no detail request reaches a closed responder.
         */
        override fun close() {
            asking.shutdownNow()
            dns.close()
        }
    }
}
