/*
 * Declares a per-library store of access tokens, looked up, stored and removed by library id.
 */
package galvinix.app.share.store

/** The access tokens that shared libraries' copies handed out, one per library. */
interface RemoteTokens {
    /** The token for [library], or an empty string when there is none. */
    fun token(library: String): String

    fun put(library: String, token: String)

    fun remove(library: String)
}
