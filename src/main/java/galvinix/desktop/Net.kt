package galvinix.desktop

import galvinix.app.covers.CoverFetcher
import galvinix.core.discover.Http

/** Access to the network and to the cover fetcher. */
interface Net {
    val http: Http

    /**
     * Both members are interface properties, so implementations may compute them on each read.
     */
    val fetcher: CoverFetcher

    /** Whether the machine appears to be online. */
    fun online(): Boolean
}
