/*
 * Declares the blocking fetch that cover downloads call, and the bytes-and-type result it hands
 * back.
 */
package galvinix.app.covers

/** Fetches a picture by its address; null when there is no picture there. Blocking. */
interface CoverFetcher {
    fun fetch(url: String): Fetched?
}

/** A fetched picture: its bytes and their image type. */
class Fetched(val bytes: ByteArray, val contentType: String)
