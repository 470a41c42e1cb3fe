/*
 * Room access to remote.db: one row per shared library with its last address and revision, the
 * books of its last snapshot as JSON rows, and five legacy mark tables that are read whole and
 * cleared. The @Transaction methods group the plain queries, so a library's row and its books
 * change together and all marks are cleared together.
 */
package galvinix.app.share.store

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Upsert

/** The store of shared libraries (`remote.db`): their last snapshots and legacy marks. */
@Dao
interface RemoteDao {
    @Insert
    suspend fun insertBooks(books: List<RemoteBookEntity>)

    /** Replaces a library's row and all its books. The old books go first: the insert aborts on a kept key. */
    @Transaction
    suspend fun storeSnapshot(row: RemoteLibraryEntity, books: List<RemoteBookEntity>) {
        // An upsert updates a known library in place, so its rowid and its place in libraries()
        // stay the same.
        upsertLibrary(row)
        deleteBooks(row.library)
        insertBooks(books)
    }

    @Transaction
    suspend fun deleteLibrary(library: String) {
        // The books and the row go in one transaction, so a failure leaves both.
        deleteBooks(library)
        deleteLibraryRow(library)
    }

    @Transaction
    suspend fun deleteAllMarks() {
        // All five tables are emptied in one transaction, so either every mark goes or none does.
        deleteAllProgress()
        deleteAllStops()
        deleteAllBookmarks()
        deleteAllReadMarks()
        deleteAllOwnRatings()
    }

    @Upsert
    suspend fun upsertLibrary(row: RemoteLibraryEntity)

    /**
     * rowid order is the order in which libraries were first stored.
     */
    @Query("SELECT * FROM remote_libraries ORDER BY rowid")
    suspend fun libraries(): List<RemoteLibraryEntity>

    @Query("SELECT * FROM remote_libraries WHERE library = ?")
    suspend fun library(library: String): RemoteLibraryEntity?

    @Query("SELECT * FROM remote_books WHERE library = ? ORDER BY rowid")
    suspend fun books(library: String): List<RemoteBookEntity>

    /**
     * Each of these reads returns the whole table as it stands, as MarksMove uses them.
     */
    @Query("SELECT * FROM remote_progress")
    suspend fun allProgressOnce(): List<RemoteProgressEntity>

    @Query("SELECT * FROM remote_stops")
    suspend fun allStopsOnce(): List<RemoteStopEntity>

    @Query("SELECT * FROM remote_bookmarks")
    suspend fun allBookmarksOnce(): List<RemoteBookmarkEntity>

    @Query("SELECT * FROM remote_read_marks")
    suspend fun allReadMarksOnce(): List<RemoteReadMarkEntity>

    @Query("SELECT * FROM remote_own_ratings")
    suspend fun allOwnRatingsOnce(): List<RemoteOwnRatingEntity>

    @Query("DELETE FROM remote_libraries WHERE library = ?")
    suspend fun deleteLibraryRow(library: String)

    @Query("DELETE FROM remote_books WHERE library = ?")
    suspend fun deleteBooks(library: String)

    @Query("DELETE FROM remote_progress")
    suspend fun deleteAllProgress()

    @Query("DELETE FROM remote_stops")
    suspend fun deleteAllStops()

    @Query("DELETE FROM remote_bookmarks")
    suspend fun deleteAllBookmarks()

    @Query("DELETE FROM remote_read_marks")
    suspend fun deleteAllReadMarks()

    @Query("DELETE FROM remote_own_ratings")
    suspend fun deleteAllOwnRatings()
}
