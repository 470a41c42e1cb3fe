/*
 * Declares every read and write the app makes on its library database: scanned folders (roots),
 * the books found in them and their audio files, listening progress and marks, covers,
 * descriptions, ratings, notes, and what sync keeps. Most rows belong to a book through bookKey.
 * The root-wide deletes find those rows through a subquery on books, so child rows must go before
 * the books themselves, as storeScan and removeRoot do. Flow methods re-emit after changes, the
 * Once methods give one snapshot, and tableRows with replaceRows move whole tables for backups.
 */
package galvinix.app.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

/**
 * Room DAO over `library.db`. Flows emit again whenever a table they read changes; the methods
 * with bodies run as one transaction each.
 */
@Dao
interface LibraryDao {
    // ---- roots

    @Query("SELECT * FROM roots ORDER BY id")
    fun roots(): Flow<List<RootEntity>>

    /**
     * Null when no root has this id.
     */
    @Query("SELECT * FROM roots WHERE id = ?")
    suspend fun root(id: Long): RootEntity?

    /** The folder's row; the table has no unique index on the URI, so this is the check. */
    @Query("SELECT * FROM roots WHERE treeUri = ? LIMIT 1")
    suspend fun rootByUri(treeUri: String): RootEntity?

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertRoot(root: RootEntity): Long

    /**
     * Returns how many rows changed. It is 0 when no root has the entity's id, and in that case
     * nothing is inserted.
     */
    @Update
    suspend fun updateRoot(root: RootEntity): Int

    /**
     * Deletes only the roots row. removeRoot clears the root's books, files, covers and cover
     * choices before it calls this.
     */
    @Query("DELETE FROM roots WHERE id = ?")
    suspend fun deleteRoot(id: Long)

    // ---- books and their audio files

    @Query("SELECT * FROM books")
    fun books(): Flow<List<BookEntity>>

    /**
     * Null when no book has this key. The book's audio files are not read here; bookWithFiles
     * reads them too.
     */
    @Query("SELECT * FROM books WHERE bookKey = ?")
    suspend fun bookOnce(bookKey: String): BookEntity?

    @Transaction
    @Query("SELECT * FROM books WHERE bookKey = ?")
    suspend fun bookWithFiles(bookKey: String): BookWithFiles?

    @Transaction
    @Query("SELECT * FROM books")
    suspend fun booksWithFiles(): List<BookWithFiles>

    @Upsert
    suspend fun upsertBooks(books: List<BookEntity>)

    @Update
    suspend fun updateBook(book: BookEntity): Int

    /**
     * The comparison is strict. With seenBefore 1000, a book last seen at 999 is deleted and one
     * last seen at 1000 stays.
     */
    @Query("DELETE FROM books WHERE rootId = ? AND lastSeenAt < ?")
    suspend fun deleteGoneBooks(rootId: Long, seenBefore: Long)

    @Query("DELETE FROM books WHERE rootId = ?")
    suspend fun deleteBooksOfRoot(rootId: Long)

    /**
     * REPLACE drops any existing row the new one conflicts with, then inserts the new row whole.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertFiles(files: List<AudioFileEntity>)

    @Query("DELETE FROM audio_files WHERE bookKey = ?")
    suspend fun deleteFiles(bookKey: String)

    /**
     * Finds the files through the books table, so it only reaches them while those books still
     * exist. Call it before deleteGoneBooks.
     */
    @Query("DELETE FROM audio_files WHERE bookKey IN (SELECT bookKey FROM books WHERE rootId = ? AND lastSeenAt < ?)")
    suspend fun deleteGoneFiles(rootId: Long, seenBefore: Long)

    /**
     * Has the same dependency on books as deleteGoneFiles, so call it before deleteBooksOfRoot.
     */
    @Query("DELETE FROM audio_files WHERE bookKey IN (SELECT bookKey FROM books WHERE rootId = ?)")
    suspend fun deleteFilesOfRoot(rootId: Long)

    /**
     * Stores one scan of a root: the books seen, with their files replaced, and drops the root's
     * books (and files) that the scan, made at [scannedAt], no longer saw.
     */
    @Transaction
    suspend fun storeScan(rootId: Long, books: List<BookEntity>, files: List<AudioFileEntity>, scannedAt: Long) {
        // The upsert stores each seen book's lastSeenAt. The two gone-deletes below compare those
        // stored values with scannedAt, so a book passed in with a lastSeenAt older than scannedAt
        // is dropped in the same call.
        upsertBooks(books)
        // Clears the old files of each seen book so that a file missing from this scan does not
        // survive. insertFiles alone would only replace rows whose keys clash.
        books.forEach { deleteFiles(it.bookKey) }
        insertFiles(files)
        // Files go before books because deleteGoneFiles finds them through the books table.
        deleteGoneFiles(rootId, scannedAt)
        deleteGoneBooks(rootId, scannedAt)
        // Stamps the root's lastScanAt. If the root row no longer exists, nothing is stamped and
        // the rest still commits.
        root(rootId)?.let { updateRoot(it.copy(lastScanAt = scannedAt)) }
    }

    /** Removes a root with its books, files, covers and cover choices; returns the covers removed. */
    @Transaction
    suspend fun removeRoot(rootId: Long): List<CoverEntity> {
        // The covers are read before any delete because coversOfRoot and the three child deletes
        // find their rows through this root's books. Deleting the books first would leave those
        // rows out of reach.
        val covers = coversOfRoot(rootId)
        deleteCoversOfRoot(rootId)
        deleteCoverChoicesOfRoot(rootId)
        deleteFilesOfRoot(rootId)
        deleteBooksOfRoot(rootId)
        // The root row goes last, after everything found through its books.
        deleteRoot(rootId)
        return covers
    }

    // ---- progress, stops, bookmarks

    @Upsert
    suspend fun upsertProgress(progress: ProgressEntity)

    /**
     * Null when the book has no progress row.
     */
    @Query("SELECT * FROM progress WHERE bookKey = ?")
    suspend fun progressOnce(bookKey: String): ProgressEntity?

    @Query("SELECT * FROM progress")
    fun allProgress(): Flow<List<ProgressEntity>>

    /**
     * Lists the newest stop first.
     */
    @Query("SELECT * FROM stops WHERE bookKey = ? ORDER BY at DESC")
    fun stops(bookKey: String): Flow<List<StopEntity>>

    @Query("SELECT * FROM stops WHERE id = ?")
    suspend fun stopOnce(id: Long): StopEntity?

    @Insert
    suspend fun insertStop(stop: StopEntity): Long

    @Query("DELETE FROM stops WHERE id = ?")
    suspend fun deleteStop(id: Long)

    /**
     * Lists bookmarks in playback order; id breaks ties between bookmarks at the same position.
     */
    @Query("SELECT * FROM bookmarks WHERE bookKey = ? ORDER BY positionMs, id")
    suspend fun bookmarksOnce(bookKey: String): List<BookmarkEntity>

    /**
     * Lists the most recent bookmark first. Among bookmarks made at the same time, the higher id
     * comes first.
     */
    @Query("SELECT * FROM bookmarks ORDER BY at DESC, id DESC")
    fun allBookmarks(): Flow<List<BookmarkEntity>>

    @Query("SELECT * FROM bookmarks WHERE id = ?")
    suspend fun bookmarkOnce(id: Long): BookmarkEntity?

    @Insert
    suspend fun insertBookmark(bookmark: BookmarkEntity): Long

    /**
     * A null note clears the text, and noteAt is set either way. An unknown id changes nothing.
     */
    @Query("UPDATE bookmarks SET note = ?, noteAt = ? WHERE id = ?")
    suspend fun setBookmarkNote(id: Long, note: String?, noteAt: Long)

    @Query("DELETE FROM bookmarks WHERE id = ?")
    suspend fun deleteBookmark(id: Long)

    // ---- confirmations and read marks

    @Query("SELECT * FROM confirmations WHERE bookKey = ?")
    fun confirmation(bookKey: String): Flow<ConfirmationEntity?>

    @Query("SELECT * FROM confirmations")
    fun confirmations(): Flow<List<ConfirmationEntity>>

    @Query("SELECT * FROM confirmations")
    suspend fun confirmationsOnce(): List<ConfirmationEntity>

    /**
     * With REPLACE, an existing confirmation that conflicts is dropped and the new row is inserted
     * whole.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertConfirmation(confirmation: ConfirmationEntity)

    @Query("DELETE FROM confirmations WHERE bookKey = ?")
    suspend fun deleteConfirmation(bookKey: String)

    @Query("SELECT * FROM read_marks")
    fun readMarks(): Flow<List<ReadMarkEntity>>

    /**
     * Emits null while the book has no read mark, and emits null again after deleteReadMark.
     */
    @Query("SELECT * FROM read_marks WHERE bookKey = ?")
    fun readMark(bookKey: String): Flow<ReadMarkEntity?>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertReadMark(mark: ReadMarkEntity)

    @Query("DELETE FROM read_marks WHERE bookKey = ?")
    suspend fun deleteReadMark(bookKey: String)

    // ---- covers and the cover chosen

    @Query("SELECT * FROM covers WHERE bookKey = ? ORDER BY addedAt, id")
    suspend fun coversOnce(bookKey: String): List<CoverEntity>

    @Query("SELECT * FROM covers")
    fun allCovers(): Flow<List<CoverEntity>>

    @Query("SELECT * FROM covers WHERE id = ?")
    suspend fun coverOnce(id: Long): CoverEntity?

    @Insert
    suspend fun insertCover(cover: CoverEntity): Long

    /**
     * Deletes only this row. The book's cover choice and its coverUri are stored elsewhere and
     * stay as they are.
     */
    @Query("DELETE FROM covers WHERE id = ?")
    suspend fun deleteCover(id: Long)

    @Query("SELECT * FROM cover_choices WHERE bookKey = ?")
    suspend fun coverChoiceOnce(bookKey: String): CoverChoiceEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun setCoverChoice(choice: CoverChoiceEntity)

    @Query("DELETE FROM cover_choices WHERE bookKey = ?")
    suspend fun deleteCoverChoice(bookKey: String)

    /**
     * A null coverUri clears the book's cover URI. An unknown key updates nothing.
     */
    @Query("UPDATE books SET coverUri = ? WHERE bookKey = ?")
    suspend fun setBookCover(bookKey: String, coverUri: String?)

    /**
     * Reads through books, so it finds nothing for books that are already deleted.
     */
    @Query("SELECT * FROM covers WHERE bookKey IN (SELECT bookKey FROM books WHERE rootId = ?)")
    suspend fun coversOfRoot(rootId: Long): List<CoverEntity>

    @Query("DELETE FROM covers WHERE bookKey IN (SELECT bookKey FROM books WHERE rootId = ?)")
    suspend fun deleteCoversOfRoot(rootId: Long)

    @Query("DELETE FROM cover_choices WHERE bookKey IN (SELECT bookKey FROM books WHERE rootId = ?)")
    suspend fun deleteCoverChoicesOfRoot(rootId: Long)

    // ---- descriptions, the one chosen, and the last search

    @Query("SELECT * FROM descriptions WHERE bookKey = ? ORDER BY addedAt, id")
    suspend fun descriptionsOnce(bookKey: String): List<DescriptionEntity>

    @Query("SELECT * FROM descriptions")
    fun allDescriptions(): Flow<List<DescriptionEntity>>

    @Query("SELECT * FROM descriptions WHERE id = ?")
    suspend fun descriptionOnce(id: Long): DescriptionEntity?

    @Insert
    suspend fun insertDescription(row: DescriptionEntity): Long

    @Update
    suspend fun updateDescription(row: DescriptionEntity): Int

    @Query("DELETE FROM descriptions WHERE id = ?")
    suspend fun deleteDescription(id: Long)

    @Query("SELECT * FROM description_choices WHERE bookKey = ?")
    suspend fun descriptionChoiceOnce(bookKey: String): DescriptionChoiceEntity?

    @Query("SELECT * FROM description_choices")
    fun descriptionChoices(): Flow<List<DescriptionChoiceEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun setDescriptionChoice(choice: DescriptionChoiceEntity)

    @Query("DELETE FROM description_choices WHERE bookKey = ?")
    suspend fun deleteDescriptionChoice(bookKey: String)

    /**
     * A null description clears the book's description.
     */
    @Query("UPDATE books SET description = ? WHERE bookKey = ?")
    suspend fun setBookDescription(bookKey: String, description: String?)

    @Query("SELECT * FROM description_attempts WHERE bookKey = ?")
    suspend fun descriptionAttemptOnce(bookKey: String): DescriptionAttemptEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun setDescriptionAttempt(attempt: DescriptionAttemptEntity)

    // ---- ratings found online, and the user's own

    @Query("SELECT * FROM ratings")
    fun ratings(): Flow<List<RatingEntity>>

    /**
     * Emits null while the book has no rating row.
     */
    @Query("SELECT * FROM ratings WHERE bookKey = ?")
    fun rating(bookKey: String): Flow<RatingEntity?>

    @Upsert
    suspend fun upsertRating(rating: RatingEntity)

    @Query("SELECT * FROM own_ratings")
    fun ownRatings(): Flow<List<OwnRatingEntity>>

    @Query("SELECT * FROM own_ratings WHERE bookKey = ?")
    suspend fun ownRatingOnce(bookKey: String): OwnRatingEntity?

    @Upsert
    suspend fun upsertOwnRating(rating: OwnRatingEntity)

    // ---- sync bookkeeping and listening time

    @Upsert
    suspend fun upsertTombstone(tombstone: SyncTombstoneEntity)

    /**
     * Deletes a tombstone only when both kind and id match.
     */
    @Query("DELETE FROM sync_tombstones WHERE kind = ? AND id = ?")
    suspend fun deleteTombstone(kind: String, id: String)

    @Query("SELECT * FROM sync_devices")
    fun syncDevices(): Flow<List<SyncDeviceEntity>>

    /** Adds [ms] to the device's day, starting the day at 0. */
    @Query("INSERT INTO listening_days (deviceId, day, ms) VALUES (?, ?, ?) ON CONFLICT(deviceId, day) DO UPDATE SET ms = ms + excluded.ms")
    suspend fun addListening(deviceId: String, day: String, ms: Long)

    @Query("SELECT * FROM listening_days")
    suspend fun listeningOnce(): List<ListeningEntity>

    // ---- what sync reads and writes

    @Query("SELECT * FROM progress")
    suspend fun allProgressOnce(): List<ProgressEntity>

    @Query("SELECT * FROM stops")
    suspend fun allStopsOnce(): List<StopEntity>

    @Query("SELECT * FROM bookmarks")
    suspend fun allBookmarksOnce(): List<BookmarkEntity>

    @Query("SELECT * FROM read_marks")
    suspend fun allReadMarksOnce(): List<ReadMarkEntity>

    @Query("SELECT * FROM own_ratings")
    suspend fun allOwnRatingsOnce(): List<OwnRatingEntity>

    @Query("SELECT * FROM book_notes")
    suspend fun allBookNotesOnce(): List<BookNoteEntity>

    @Query("SELECT * FROM sync_tombstones")
    suspend fun allTombstonesOnce(): List<SyncTombstoneEntity>

    @Query("SELECT * FROM key_map")
    suspend fun allKeyMapOnce(): List<KeyMapEntity>

    @Upsert
    suspend fun upsertKeyMap(row: KeyMapEntity)

    @Upsert
    suspend fun upsertReceivedProgress(row: ReceivedProgressEntity)

    /**
     * All five columns are written, and the new row replaces any row it conflicts with.
     */
    @Query("INSERT OR REPLACE INTO sync_devices (deviceId, name, seenAt, fileExportedAt, fileSeenAt) VALUES (?, ?, ?, ?, ?)")
    suspend fun putSyncDevice(deviceId: String, name: String, seenAt: Long, fileExportedAt: Long, fileSeenAt: Long)

    /** Keeps the larger of the stored and the given listening time of another device's day. */
    @Query("INSERT INTO listening_days (deviceId, day, ms) VALUES (?, ?, ?) ON CONFLICT(deviceId, day) DO UPDATE SET ms = max(ms, excluded.ms)")
    suspend fun keepListening(deviceId: String, day: String, ms: Long)

    /**
     * With REPLACE, a note that conflicts with an existing row replaces that row whole.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertBookNote(note: BookNoteEntity)

    // ---- notes on books

    @Query("SELECT * FROM book_notes WHERE bookKey = ?")
    fun bookNotes(bookKey: String): Flow<List<BookNoteEntity>>

    @Query("SELECT * FROM book_notes")
    fun allBookNotes(): Flow<List<BookNoteEntity>>

    @Query("SELECT * FROM book_notes WHERE uid = ?")
    suspend fun bookNoteOnce(uid: String): BookNoteEntity?


    @Query("DELETE FROM book_notes WHERE uid = ?")
    suspend fun deleteBookNote(uid: String)

    /**
     * Removes the book's progress row, if there is one.
     */
    @Query("DELETE FROM progress WHERE bookKey = ?")
    suspend fun deleteProgress(bookKey: String)

    @Query("DELETE FROM own_ratings WHERE bookKey = ?")
    suspend fun deleteOwnRating(bookKey: String)

    /**
     * Points every bookmark of oldKey at newKey. Bookmarks already under newKey stay, so the two
     * sets merge. The arguments bind in SQL order, newKey first.
     */
    @Query("UPDATE bookmarks SET bookKey = ? WHERE bookKey = ?")
    suspend fun moveBookmarks(newKey: String, oldKey: String)

    /**
     * Moves stops the same way moveBookmarks moves bookmarks, merging with any stops already under
     * newKey.
     */
    @Query("UPDATE stops SET bookKey = ? WHERE bookKey = ?")
    suspend fun moveStops(newKey: String, oldKey: String)

    /**
     * Moves book notes the same way, merging with any notes already under newKey.
     */
    @Query("UPDATE book_notes SET bookKey = ? WHERE bookKey = ?")
    suspend fun moveBookNotes(newKey: String, oldKey: String)

    // ---- whole tables, as backups read and write them

    /** Every row of each of [tables] by column name, read at one moment: integers as Long, reals as Double. */
    suspend fun tableRows(tables: List<String>): Map<String, List<Map<String, Any?>>>

    /**
     * Replaces all rows of each table in [rows] by the given ones, in one transaction; a column the
     * table does not have is left out.
     */
    suspend fun replaceRows(rows: Map<String, List<Map<String, Any?>>>)
}
