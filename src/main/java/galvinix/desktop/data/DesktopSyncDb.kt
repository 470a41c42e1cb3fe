package galvinix.desktop.data

import androidx.room.immediateTransaction
import androidx.room.useWriterConnection
import galvinix.app.data.KeyTables
import galvinix.app.data.LibraryDao
import galvinix.app.sync.SyncDb

/**
 * The desktop [SyncDb], backed by a [DesktopDatabase].
 *
 * [dao] is the database's [DesktopDatabase.library] view; [transaction] runs its block
 * in an [immediateTransaction] on the [useWriterConnection] writer connection.
 */
class DesktopSyncDb(private val db: DesktopDatabase) : SyncDb {

    override val dao: LibraryDao get() = db.library()

    /**
     * BEGIN IMMEDIATE takes SQLite's write lock at the start, so a block that reads then writes
     * cannot fail midway upgrading its lock.
     */
    override suspend fun <T> transaction(block: suspend () -> T): T =
        db.useWriterConnection { it.immediateTransaction { block() } }

    override suspend fun moveUnsynced(old: String, new: String) {
        /* Move every unsynced row from the old book key to the new one.
         *
         * UPDATE OR IGNORE skips rows that would collide with an existing row under the
         * new key; those leftovers are then deleted under the old key. */
        if (old == new) return
        db.useWriterConnection { c ->
            for (t in KeyTables.UNSYNCED) {
                // Table names can't be bound as parameters; only the key values are bound.
                c.usePrepared("UPDATE OR IGNORE `$t` SET `bookKey` = ? WHERE `bookKey` = ?") {
                    it.bindText(1, new); it.bindText(2, old); it.step()
                }
                // Runs after the update, so it removes only the rows the update skipped. With
                // equal keys it would delete every row, hence the early return.
                c.usePrepared("DELETE FROM `$t` WHERE `bookKey` = ?") {
                    it.bindText(1, old); it.step()
                }
            }
        }
    }
}
