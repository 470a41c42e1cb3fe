/*
 * Declares how the server gets what it serves: the factory opens a source for one library at the
 * server's address and name, and the source answers with book lists and files through suspend
 * calls. The engine passes the server's changed as removed, so every change the source reports
 * becomes a new revision on the event streams.
 */
package galvinix.app.share

import galvinix.app.cast.MediaSource

/** Opens the source of a library that is about to be shared; see [ShareSource] for the arguments. */
fun interface ShareSourceFactory {
    fun open(library: String, place: ShareAddress, name: String, removed: () -> Unit): ShareSource
}

/**
 * The books a sharer serves, and their audio and covers. The source calls the `removed` it was
 * opened with when books leave the library or change, so that listeners read the list again.
 */
interface ShareSource : AutoCloseable {
    suspend fun books(): List<SharedBook>

    /** File [index] of book [key], in play order; null when there is no such file. */
    suspend fun audio(key: String, index: Int): Served?

    suspend fun cover(key: String): Served?

    /** Bytes to serve and their content type. */
    class Served(val media: MediaSource, val type: String)
}
