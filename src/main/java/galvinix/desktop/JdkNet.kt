package galvinix.desktop

import galvinix.app.covers.CoverFetcher
import galvinix.core.discover.CachedHttp
import galvinix.core.discover.Http
import galvinix.core.discover.sources.DefaultSources
import galvinix.discover.JdkHttp

import java.io.IOException
import java.net.InetSocketAddress
import java.net.URI
import java.net.Socket

class JdkNet(dirs: DataDir) : Net {

    /**
     * CachedHttp is built on first access to http, not when JdkNet is constructed.
     */
    override val http: Http by lazy {
        CachedHttp(
            // The JDK makes the requests directly.
            delegate = JdkHttp(CLIENT),
            dir = dirs.webCache,
        )
    }

    override val fetcher: CoverFetcher = JdkCoverFetcher()

    /**
     * This only tries a TCP connect to Open Library's host (openlibrary.org:443, or the address
     * that [DefaultSources.ADDRESS] sets) within 3000 ms. No request is sent.
     */
    override fun online(): Boolean =
        try {
            val at = URI.create(DefaultSources.address("https://openlibrary.org"))
            val port = if (at.port != -1) at.port else if (at.scheme == "http") 80 else 443
            Socket().use { socket ->
                socket.connect(InetSocketAddress(at.host, port), 3000)
            }
            true
        } catch (_: IOException) {
            false
        } catch (_: RuntimeException) {
            // A runtime failure here means offline, not that the
            // process should die.
            false
        }

    companion object {

        const val CLIENT = "galvinix-desktop"
    }
}
