package galvinix.desktop

import galvinix.app.covers.CoverFetcher
import galvinix.core.discover.CachedHttp
import galvinix.core.discover.Http
import galvinix.discover.JdkHttp

import java.io.IOException
import java.net.InetSocketAddress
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
     * This only tries a TCP connect to openlibrary.org:443 within 3000 ms. No request is sent.
     */
    override fun online(): Boolean =
        try {
            Socket().use { socket ->
                socket.connect(InetSocketAddress("openlibrary.org", 443), 3000)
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
