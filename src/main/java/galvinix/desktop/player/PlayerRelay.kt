/*
 * Declares how the player learns where an item of a shared library streams from, and gives a relay
 * that does nothing for when no library is shared in.
 */
package galvinix.desktop.player

/**
 * Hands the player the link to fetch an item of a shared library from; the share relay is one.
 */
interface PlayerRelay {
    /** Where an item plays from: the library it belongs to and the link the player fetches. */
    interface Route {
        val library: String
        val url: String
    }

    /** The route of [uri], or null when the player opens it itself. */
    fun route(uri: String): Route?

    /** Severs the streams of [library]. */
    fun cut(library: String)
}

/** The relay when no library is shared in: the platform's player opens every item itself. */
class PlatformPlayer : PlayerRelay {
    /**
     * Null for every item, so the player always opens the URI itself.
     */
    override fun route(uri: String): PlayerRelay.Route? = null

    override fun cut(library: String) {}
}
