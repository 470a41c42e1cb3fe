/*
 * The database SyncRepository merges into, reduced to a DAO, write transactions and the move of
 * rows sync does not carry.
 */
package galvinix.app.sync

import galvinix.app.data.LibraryDao

/** The database that sync merges into: its DAO, a write transaction, and the move of rows sync does not carry. */
interface SyncDb {
    val dao: LibraryDao

    /** Runs [block] in one write transaction. */
    suspend fun <T> transaction(block: suspend () -> T): T

    /** Moves the rows of the tables sync does not carry from book key [old] to [new]. */
    suspend fun moveUnsynced(old: String, new: String)
}
