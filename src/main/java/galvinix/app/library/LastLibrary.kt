/*
 * Stores and reads back the id of the last opened library.
 */
package galvinix.app.library

/** Remembers which library was open last, by its id, for the next start. */
interface LastLibrary {
    suspend fun get(): String?

    suspend fun set(id: String)
}
