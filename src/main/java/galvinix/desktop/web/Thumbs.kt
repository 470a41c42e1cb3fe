/*
 * Lets pages show remote thumbnails through local ids: offer hashes a normalized address into a
 * short id and records it, and get later resolves that id, then fetches and caches the picture.
 * Two bounded maps, each locked on its own, hold this state, so an id resolves only after offer
 * has run for it. Searches keeps whole result lists under random ids the same way, and lru builds
 * the access-ordered maps both use.
 */
package galvinix.desktop.web

import galvinix.app.covers.CoverFetcher
import galvinix.app.covers.CoverUrl
import galvinix.app.covers.Fetched
import java.security.MessageDigest

/**
 * The small pictures of candidates and search hits, served by the page's own address
 * (`/api/thumb?id=`) so that the page loads no picture from elsewhere. Each picture is fetched
 * once through [fetcher] (read again on each call) and kept while it is among the latest.
 */
class Thumbs(private val fetcher: () -> CoverFetcher?) {
    /**
     * Id to address, at most 1 000 entries; an id evicted here answers null from get unless its
     * picture is still kept.
     */
    private val urls = lru<String>(1000)
    private val pictures = lru<Fetched>(200)

    /** The page's address of the picture at [url]; null when there is none or it is no address to fetch. */
    fun offer(url: String?): String? {
        val address = url?.let(CoverUrl::normalize) ?: return null
        // The id is the first 8 bytes of the SHA-256 of the normalized address, 16 hex digits, so
        // the same address offered twice gives the same id.
        val id = MessageDigest.getInstance("SHA-256").digest(address.toByteArray()).take(8).joinToString("") { "%02x".format(it) }
        synchronized(urls) { urls[id] = address }
        return "/api/thumb?id=$id"
    }

    /** The picture offered under [id]; null when the id is unknown or the picture does not fetch. Blocking. */
    fun get(id: String): Fetched? {
        synchronized(pictures) { pictures[id] }?.let { return it }
        val url = synchronized(urls) { urls[id] } ?: return null
        // The fetch runs with no lock held, so a slow fetch does not block offers or other gets.
        val picture = fetcher()?.fetch(url) ?: return null
        synchronized(pictures) { pictures[id] = picture }
        return picture
    }
}

/** The latest searches of one kind, kept so that a later pick can name a hit by its index. */
class Searches<T> {
    private val kept = lru<List<T>>(20)

    /** Keeps [items] and gives the id to name them by. */
    fun keep(items: List<T>): String {
        // Two random Ints printed as 8 hex digits each give a 16-digit id.
        val id = (1..2).joinToString("") { "%08x".format(RANDOM.nextInt()) }
        synchronized(kept) { kept[id] = items }
        return id
    }

    /** The items kept under [id]; null when they are unknown or no longer kept. */
    fun get(id: String): List<T>? = synchronized(kept) { kept[id] }

    private companion object {
        val RANDOM = java.security.SecureRandom()
    }
}

/** A map that keeps only its [max] most recently used entries. */
private fun <T> lru(max: Int) = object : LinkedHashMap<String, T>(16, 0.75f, true) {
    // With access order (the constructor's third argument true), a read also counts as use, so the
    // eldest entry is the one least recently read or written; it is dropped once size passes max.
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, T>?) = size > max
}
