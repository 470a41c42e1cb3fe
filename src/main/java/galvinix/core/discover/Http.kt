/*
 * Defines the blocking network calls that the look-ups use and the response they get back. A
 * missing answer is reported as status 599 instead of being thrown, and answered tells it apart.
 */
package galvinix.core.discover

/**
 * How the look-ups ask the network. Both calls block; an answer that never came (no network, a
 * stopped job) is status 599, so nothing throws for it.
 */
interface Http {
    fun get(url: String, headers: Map<String, String> = emptyMap()): HttpResponse

    fun post(url: String, headers: Map<String, String>, body: String): HttpResponse
}

/** A status and the body as text; 599 means nobody answered. */
data class HttpResponse(val status: Int, val body: String) {
    val answered: Boolean get() = status != 599
}
