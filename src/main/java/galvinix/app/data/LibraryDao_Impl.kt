/*
 * Implements the library DAO on Room's connection API. Each query method passes its SQL and a row
 * reader to one of four shapes: list or one for a suspend snapshot, flow for a query Room reruns
 * when a named table changes, and write for a single statement in a write transaction. Whole
 * entities are inserted, updated and upserted through adapters created once per DAO. The top-level
 * rows and bind functions prepare, bind, step and close every statement, and each row reader maps
 * columns to an entity by name. storeScan and removeRoot wrap the interface's own bodies in a
 * transaction, and tableRows and replaceRows work on any table by name.
 */
package galvinix.app.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLITE_DATA_FLOAT
import androidx.sqlite.SQLITE_DATA_INTEGER
import androidx.sqlite.SQLITE_DATA_NULL
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Room DAO over library.db, in the shape Room generates. Every table has one row reader (at the
 * end of this file) that all queries of that table share. Reads are read-only and open no
 * transaction of their own, writes run in one, and each prepared statement is closed in a finally
 * block.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName", "PrivatePropertyName", "RedundantVisibilityModifier")
public class LibraryDao_Impl(
  __db: RoomDatabase,
) : LibraryDao {
  /**
   * Every call borrows a connection from this database. Apart from it, the class holds only the
   * adapters below.
   */
  private val __db: RoomDatabase = __db

  /**
   * Each adapter is created once with the DAO and reused for every call.
   */
  private val __insertAdapterOfRootEntity: EntityInsertAdapter<RootEntity> = RootInsertAdapter()

  private val __updateAdapterOfRootEntity: EntityDeleteOrUpdateAdapter<RootEntity> = RootEntityUpdateAdapter()

  /**
   * Insert first, and fall back to the UPDATE when the insert hits the primary key. Unlike
   * REPLACE, an existing row is updated in place.
   */
  private val __upsertAdapterOfBookEntity: EntityUpsertAdapter<BookEntity> =
      EntityUpsertAdapter(BookInsertAdapter(), BookUpdateAdapter())

  /**
   * Used only by updateBook. It is separate from the update half of the book upsert above.
   */
  private val __updateAdapterOfBookEntity: EntityDeleteOrUpdateAdapter<BookEntity> = BookUpdateOrAbortAdapter()

  private val __insertAdapterOfAudioFileEntity: EntityInsertAdapter<AudioFileEntity> = AudioFileInsertAdapter()

  /**
   * Progress is upserted, so a key's existing row is updated in place rather than deleted and
   * inserted again.
   */
  private val __upsertAdapterOfProgressEntity: EntityUpsertAdapter<ProgressEntity> =
      EntityUpsertAdapter(ProgressInsertAdapter(), ProgressUpdateAdapter())

  private val __insertAdapterOfStopEntity: EntityInsertAdapter<StopEntity> = StopInsertAdapter()

  private val __insertAdapterOfBookmarkEntity: EntityInsertAdapter<BookmarkEntity> = BookmarkEntityInsertAdapter()

  private val __insertAdapterOfConfirmationEntity: EntityInsertAdapter<ConfirmationEntity> = ConfirmationInsertAdapter()

  private val __insertAdapterOfReadMarkEntity: EntityInsertAdapter<ReadMarkEntity> = ReadMarkInsertAdapter()

  private val __upsertAdapterOfSyncTombstoneEntity: EntityUpsertAdapter<SyncTombstoneEntity> =
      EntityUpsertAdapter(SyncTombstoneInsertAdapter(), SyncTombstoneUpdateAdapter())

  private val __insertAdapterOfCoverEntity: EntityInsertAdapter<CoverEntity> = CoverEntityInsertAdapter()

  private val __insertAdapterOfCoverChoiceEntity: EntityInsertAdapter<CoverChoiceEntity> = CoverChoiceInsertAdapter()

  private val __insertAdapterOfDescriptionEntity: EntityInsertAdapter<DescriptionEntity> = DescriptionEntityInsertAdapter()

  private val __updateAdapterOfDescriptionEntity: EntityDeleteOrUpdateAdapter<DescriptionEntity> =
      DescriptionEntityUpdateAdapter()

  private val __insertAdapterOfDescriptionChoiceEntity: EntityInsertAdapter<DescriptionChoiceEntity> =
      DescriptionChoiceInsertAdapter()

  private val __insertAdapterOfDescriptionAttemptEntity: EntityInsertAdapter<DescriptionAttemptEntity> =
      DescriptionAttemptInsertAdapter()

  private val __upsertAdapterOfRatingEntity: EntityUpsertAdapter<RatingEntity> =
      EntityUpsertAdapter(RatingEntityInsertAdapter(), RatingEntityUpdateAdapter())

  private val __upsertAdapterOfOwnRatingEntity: EntityUpsertAdapter<OwnRatingEntity> =
      EntityUpsertAdapter(OwnRatingEntityInsertAdapter(), OwnRatingEntityUpdateAdapter())

  private val __upsertAdapterOfKeyMapEntity: EntityUpsertAdapter<KeyMapEntity> =
      EntityUpsertAdapter(KeyMapInsertAdapter(), KeyMapUpdateAdapter())

  private val __upsertAdapterOfReceivedProgressEntity: EntityUpsertAdapter<ReceivedProgressEntity> =
      EntityUpsertAdapter(ReceivedProgressInsertAdapter(), ReceivedProgressUpdateAdapter())

  private val __insertAdapterOfBookNoteEntity: EntityInsertAdapter<BookNoteEntity> = BookNoteEntityInsertAdapter()

  // ---- roots

  public override fun roots(): Flow<List<RootEntity>> =
      flow(arrayOf("roots"), "SELECT * FROM roots ORDER BY id", ::rootRows)

  /**
   * one reads every matching row and returns the first, or null when none match.
   */
  public override suspend fun root(id: Long): RootEntity? =
      one("SELECT * FROM roots WHERE id = ?", ::rootRows, id)

  /**
   * LIMIT 1 returns at most one row even if two roots share a URI.
   */
  public override suspend fun rootByUri(treeUri: String): RootEntity? =
      one("SELECT * FROM roots WHERE treeUri = ? LIMIT 1", ::rootRows, treeUri)

  /**
   * The arguments false and true mean a writable connection inside a transaction. The result is
   * the row id the insert adapter returns.
   */
  public override suspend fun insertRoot(root: RootEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfRootEntity.insertAndReturnId(_connection, root)
  }

  /**
   * Returns the number of rows the adapter updated, 0 when no row has the root's id.
   */
  public override suspend fun updateRoot(root: RootEntity): Int = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfRootEntity.handle(_connection, root)
  }

  /**
   * write binds the Long id at position 1.
   */
  public override suspend fun deleteRoot(id: Long) = write("DELETE FROM roots WHERE id = ?", id)

  // ---- books and their audio files

  public override fun books(): Flow<List<BookEntity>> = flow(arrayOf("books"), "SELECT * FROM books", ::bookRows)

  /**
   * Through one, so an unknown key gives null.
   */
  public override suspend fun bookOnce(bookKey: String): BookEntity? =
      one("SELECT * FROM books WHERE bookKey = ?", ::bookRows, bookKey)

  public override suspend fun bookWithFiles(bookKey: String): BookWithFiles? {
    // One read transaction, so the book and its files come from the same state of the database.
    return performSuspending(__db, true, true) { _connection ->
      rows(_connection, "SELECT * FROM books WHERE bookKey = ?", ::bookRows, arrayOf(bookKey)).firstOrNull()?.let {
        // The files come back in whatever order SQLite returns them, because this query has no
        // ORDER BY.
        BookWithFiles(it, rows(_connection, "SELECT * FROM audio_files WHERE bookKey = ?", ::audioFileRows, arrayOf(bookKey)))
      }
    }
  }

  /**
   * Reads all files once and groups them by bookKey in memory, instead of running one query per
   * book. Both reads share one transaction.
   */
  public override suspend fun booksWithFiles(): List<BookWithFiles> = performSuspending(__db, true, true) { _connection ->
    val _files = rows(_connection, "SELECT * FROM audio_files", ::audioFileRows, emptyArray()).groupBy { it.bookKey }
    // A book with no files gets an empty list. Files whose bookKey matches no book are read but do
    // not appear in the result.
    rows(_connection, "SELECT * FROM books", ::bookRows, emptyArray()).map { BookWithFiles(it, _files[it.bookKey].orEmpty()) }
  }

  /**
   * The whole list is upserted in one transaction, and an empty list writes nothing.
   */
  public override suspend fun upsertBooks(books: List<BookEntity>) = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfBookEntity.upsert(_connection, books)
  }

  /**
   * Returns the number of rows updated, 0 for an unknown bookKey.
   */
  public override suspend fun updateBook(book: BookEntity): Int = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfBookEntity.handle(_connection, book)
  }

  /**
   * Both values bind as Longs, in the order of the placeholders.
   */
  public override suspend fun deleteGoneBooks(rootId: Long, seenBefore: Long) =
      write("DELETE FROM books WHERE rootId = ? AND lastSeenAt < ?", rootId, seenBefore)

  public override suspend fun deleteBooksOfRoot(rootId: Long) = write("DELETE FROM books WHERE rootId = ?", rootId)

  /**
   * Inserts all files in one transaction, and an empty list writes nothing.
   */
  public override suspend fun insertFiles(files: List<AudioFileEntity>) = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAudioFileEntity.insert(_connection, files)
  }

  public override suspend fun deleteFiles(bookKey: String) = write("DELETE FROM audio_files WHERE bookKey = ?", bookKey)

  public override suspend fun deleteGoneFiles(rootId: Long, seenBefore: Long) = write(
      "DELETE FROM audio_files WHERE bookKey IN (SELECT bookKey FROM books WHERE rootId = ? AND lastSeenAt < ?)",
      rootId, seenBefore,
  )

  public override suspend fun deleteFilesOfRoot(rootId: Long) =
      write("DELETE FROM audio_files WHERE bookKey IN (SELECT bookKey FROM books WHERE rootId = ?)", rootId)

  public override suspend fun storeScan(rootId: Long, books: List<BookEntity>, files: List<AudioFileEntity>, scannedAt: Long) {
    // The interface body runs in one transaction: a reader sees the old scan or the new one.
    return performInTransactionSuspending(__db) {
      // Runs the interface's default body. The DAO calls it makes run inside this transaction, so
      // a failure in any step rolls all of them back.
      super@LibraryDao_Impl.storeScan(rootId, books, files, scannedAt)
    }
  }

  /**
   * Wrapped the same way as storeScan. The cover list returned is the one read before the deletes,
   * and a failure undoes every delete.
   */
  public override suspend fun removeRoot(rootId: Long): List<CoverEntity> = performInTransactionSuspending(__db) {
    super@LibraryDao_Impl.removeRoot(rootId)
  }

  // ---- progress, stops, bookmarks

  public override suspend fun upsertProgress(progress: ProgressEntity) = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfProgressEntity.upsert(_connection, progress)
  }

  /**
   * Gives null when the book has no progress row.
   */
  public override suspend fun progressOnce(bookKey: String): ProgressEntity? =
      one("SELECT * FROM progress WHERE bookKey = ?", ::progressRows, bookKey)

  /**
   * Reruns on every change to the progress table and emits the full list each time.
   */
  public override fun allProgress(): Flow<List<ProgressEntity>> =
      flow(arrayOf("progress"), "SELECT * FROM progress", ::progressRows)

  /**
   * Reruns on any change to stops, including changes to other books' stops, and emits this book's
   * list again.
   */
  public override fun stops(bookKey: String): Flow<List<StopEntity>> =
      flow(arrayOf("stops"), "SELECT * FROM stops WHERE bookKey = ? ORDER BY at DESC", ::stopRows, bookKey)

  public override suspend fun stopOnce(id: Long): StopEntity? = one("SELECT * FROM stops WHERE id = ?", ::stopRows, id)

  /**
   * Returns the id the insert adapter reports for the new stop.
   */
  public override suspend fun insertStop(stop: StopEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfStopEntity.insertAndReturnId(_connection, stop)
  }

  public override suspend fun deleteStop(id: Long) = write("DELETE FROM stops WHERE id = ?", id)

  /**
   * list gives a one-time snapshot; unlike allBookmarks, it does not follow later changes.
   */
  public override suspend fun bookmarksOnce(bookKey: String): List<BookmarkEntity> =
      list("SELECT * FROM bookmarks WHERE bookKey = ? ORDER BY positionMs, id", ::bookmarkRows, bookKey)

  /**
   * Reruns on any change to bookmarks.
   */
  public override fun allBookmarks(): Flow<List<BookmarkEntity>> =
      flow(arrayOf("bookmarks"), "SELECT * FROM bookmarks ORDER BY at DESC, id DESC", ::bookmarkRows)

  public override suspend fun bookmarkOnce(id: Long): BookmarkEntity? =
      one("SELECT * FROM bookmarks WHERE id = ?", ::bookmarkRows, id)

  public override suspend fun insertBookmark(bookmark: BookmarkEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfBookmarkEntity.insertAndReturnId(_connection, bookmark)
  }

  /**
   * note may be null and binds as SQL NULL. noteAt and id bind as Longs.
   */
  public override suspend fun setBookmarkNote(id: Long, note: String?, noteAt: Long) =
      write("UPDATE bookmarks SET note = ?, noteAt = ? WHERE id = ?", note, noteAt, id)

  public override suspend fun deleteBookmark(id: Long) = write("DELETE FROM bookmarks WHERE id = ?", id)

  // ---- confirmations and read marks

  public override fun confirmation(bookKey: String): Flow<ConfirmationEntity?> =
      flow(arrayOf("confirmations"), "SELECT * FROM confirmations WHERE bookKey = ?", ::confirmationRows, bookKey)
          .map { it.firstOrNull() }

  /**
   * Any change to confirmations reruns both this flow and confirmation(bookKey).
   */
  public override fun confirmations(): Flow<List<ConfirmationEntity>> =
      flow(arrayOf("confirmations"), "SELECT * FROM confirmations", ::confirmationRows)

  public override suspend fun confirmationsOnce(): List<ConfirmationEntity> =
      list("SELECT * FROM confirmations", ::confirmationRows)

  /**
   * Writes through the insert adapter, the counterpart of the insert with REPLACE declared on the
   * interface.
   */
  public override suspend fun upsertConfirmation(confirmation: ConfirmationEntity) = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfConfirmationEntity.insert(_connection, confirmation)
  }

  public override suspend fun deleteConfirmation(bookKey: String) =
      write("DELETE FROM confirmations WHERE bookKey = ?", bookKey)

  public override fun readMarks(): Flow<List<ReadMarkEntity>> =
      flow(arrayOf("read_marks"), "SELECT * FROM read_marks", ::readMarkRows)

  /**
   * firstOrNull turns an empty result into null, so the flow emits null once the mark is deleted.
   */
  public override fun readMark(bookKey: String): Flow<ReadMarkEntity?> =
      flow(arrayOf("read_marks"), "SELECT * FROM read_marks WHERE bookKey = ?", ::readMarkRows, bookKey)
          .map { it.firstOrNull() }

  public override suspend fun upsertReadMark(mark: ReadMarkEntity) = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfReadMarkEntity.insert(_connection, mark)
  }

  public override suspend fun deleteReadMark(bookKey: String) = write("DELETE FROM read_marks WHERE bookKey = ?", bookKey)

  // ---- covers and the cover chosen

  public override suspend fun coversOnce(bookKey: String): List<CoverEntity> =
      list("SELECT * FROM covers WHERE bookKey = ? ORDER BY addedAt, id", ::coverRows, bookKey)

  /**
   * Reruns on any change to covers.
   */
  public override fun allCovers(): Flow<List<CoverEntity>> = flow(arrayOf("covers"), "SELECT * FROM covers", ::coverRows)

  public override suspend fun coverOnce(id: Long): CoverEntity? = one("SELECT * FROM covers WHERE id = ?", ::coverRows, id)

  /**
   * Returns the id the insert adapter reports for the new cover.
   */
  public override suspend fun insertCover(cover: CoverEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCoverEntity.insertAndReturnId(_connection, cover)
  }

  public override suspend fun deleteCover(id: Long) = write("DELETE FROM covers WHERE id = ?", id)

  public override suspend fun coverChoiceOnce(bookKey: String): CoverChoiceEntity? =
      one("SELECT * FROM cover_choices WHERE bookKey = ?", ::coverChoiceRows, bookKey)

  /**
   * Writes through the insert adapter, as confirmations do. The interface declares REPLACE for it.
   */
  public override suspend fun setCoverChoice(choice: CoverChoiceEntity) = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCoverChoiceEntity.insert(_connection, choice)
  }

  public override suspend fun deleteCoverChoice(bookKey: String) = write("DELETE FROM cover_choices WHERE bookKey = ?", bookKey)

  /**
   * coverUri binds before bookKey to match the placeholders, and a null coverUri binds SQL NULL.
   */
  public override suspend fun setBookCover(bookKey: String, coverUri: String?) =
      write("UPDATE books SET coverUri = ? WHERE bookKey = ?", coverUri, bookKey)

  /**
   * Reads through books, so removeRoot calls it before any books are deleted.
   */
  public override suspend fun coversOfRoot(rootId: Long): List<CoverEntity> =
      list("SELECT * FROM covers WHERE bookKey IN (SELECT bookKey FROM books WHERE rootId = ?)", ::coverRows, rootId)

  public override suspend fun deleteCoversOfRoot(rootId: Long) =
      write("DELETE FROM covers WHERE bookKey IN (SELECT bookKey FROM books WHERE rootId = ?)", rootId)

  public override suspend fun deleteCoverChoicesOfRoot(rootId: Long) =
      write("DELETE FROM cover_choices WHERE bookKey IN (SELECT bookKey FROM books WHERE rootId = ?)", rootId)

  // ---- descriptions, the one chosen, and the last search

  public override suspend fun descriptionsOnce(bookKey: String): List<DescriptionEntity> =
      list("SELECT * FROM descriptions WHERE bookKey = ? ORDER BY addedAt, id", ::descriptionRows, bookKey)

  public override fun allDescriptions(): Flow<List<DescriptionEntity>> =
      flow(arrayOf("descriptions"), "SELECT * FROM descriptions", ::descriptionRows)

  public override suspend fun descriptionOnce(id: Long): DescriptionEntity? =
      one("SELECT * FROM descriptions WHERE id = ?", ::descriptionRows, id)

  public override suspend fun insertDescription(row: DescriptionEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfDescriptionEntity.insertAndReturnId(_connection, row)
  }

  /**
   * Returns the number of rows updated, 0 when the id matches none.
   */
  public override suspend fun updateDescription(row: DescriptionEntity): Int = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfDescriptionEntity.handle(_connection, row)
  }

  public override suspend fun deleteDescription(id: Long) = write("DELETE FROM descriptions WHERE id = ?", id)

  public override suspend fun descriptionChoiceOnce(bookKey: String): DescriptionChoiceEntity? =
      one("SELECT * FROM description_choices WHERE bookKey = ?", ::descriptionChoiceRows, bookKey)

  /**
   * Reruns on any change to description_choices.
   */
  public override fun descriptionChoices(): Flow<List<DescriptionChoiceEntity>> =
      flow(arrayOf("description_choices"), "SELECT * FROM description_choices", ::descriptionChoiceRows)

  public override suspend fun setDescriptionChoice(choice: DescriptionChoiceEntity) = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfDescriptionChoiceEntity.insert(_connection, choice)
  }

  public override suspend fun deleteDescriptionChoice(bookKey: String) =
      write("DELETE FROM description_choices WHERE bookKey = ?", bookKey)

  public override suspend fun setBookDescription(bookKey: String, description: String?) =
      write("UPDATE books SET description = ? WHERE bookKey = ?", description, bookKey)

  public override suspend fun descriptionAttemptOnce(bookKey: String): DescriptionAttemptEntity? =
      one("SELECT * FROM description_attempts WHERE bookKey = ?", ::descriptionAttemptRows, bookKey)

  public override suspend fun setDescriptionAttempt(attempt: DescriptionAttemptEntity) = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfDescriptionAttemptEntity.insert(_connection, attempt)
  }

  // ---- ratings found online, and the user's own

  public override fun ratings(): Flow<List<RatingEntity>> = flow(arrayOf("ratings"), "SELECT * FROM ratings", ::ratingRows)

  /**
   * Emits null when the book has no rating row, and reruns on any change to ratings.
   */
  public override fun rating(bookKey: String): Flow<RatingEntity?> =
      flow(arrayOf("ratings"), "SELECT * FROM ratings WHERE bookKey = ?", ::ratingRows, bookKey).map { it.firstOrNull() }

  public override suspend fun upsertRating(rating: RatingEntity) = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfRatingEntity.upsert(_connection, rating)
  }

  /**
   * Reruns on any change to own_ratings.
   */
  public override fun ownRatings(): Flow<List<OwnRatingEntity>> =
      flow(arrayOf("own_ratings"), "SELECT * FROM own_ratings", ::ownRatingRows)

  public override suspend fun ownRatingOnce(bookKey: String): OwnRatingEntity? =
      one("SELECT * FROM own_ratings WHERE bookKey = ?", ::ownRatingRows, bookKey)

  public override suspend fun upsertOwnRating(rating: OwnRatingEntity) = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfOwnRatingEntity.upsert(_connection, rating)
  }

  // ---- sync bookkeeping and listening time

  public override suspend fun upsertTombstone(tombstone: SyncTombstoneEntity) = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfSyncTombstoneEntity.upsert(_connection, tombstone)
  }

  /**
   * kind binds first, then id.
   */
  public override suspend fun deleteTombstone(kind: String, id: String) =
      write("DELETE FROM sync_tombstones WHERE kind = ? AND id = ?", kind, id)

  /**
   * Reruns on any change to sync_devices, including each putSyncDevice.
   */
  public override fun syncDevices(): Flow<List<SyncDeviceEntity>> =
      flow(arrayOf("sync_devices"), "SELECT * FROM sync_devices", ::syncDeviceRows)

  /**
   * The first call for a deviceId and day inserts ms, and later calls add to it: 1000 then 500
   * leaves 1500. SQLite needs a unique index on (deviceId, day) for this conflict target.
   */
  public override suspend fun addListening(deviceId: String, day: String, ms: Long) = write(
      "INSERT INTO listening_days (deviceId, day, ms) VALUES (?, ?, ?) ON CONFLICT(deviceId, day) DO UPDATE SET ms = ms + excluded.ms",
      deviceId, day, ms,
  )

  public override suspend fun listeningOnce(): List<ListeningEntity> = list("SELECT * FROM listening_days", ::listeningRows)

  // ---- what sync reads and writes

  public override suspend fun allProgressOnce(): List<ProgressEntity> = list("SELECT * FROM progress", ::progressRows)

  /**
   * Each of these reads a whole table once, outside a transaction. Two of them called one after
   * the other may see states a write apart.
   */
  public override suspend fun allStopsOnce(): List<StopEntity> = list("SELECT * FROM stops", ::stopRows)

  public override suspend fun allBookmarksOnce(): List<BookmarkEntity> = list("SELECT * FROM bookmarks", ::bookmarkRows)

  public override suspend fun allReadMarksOnce(): List<ReadMarkEntity> = list("SELECT * FROM read_marks", ::readMarkRows)

  public override suspend fun allOwnRatingsOnce(): List<OwnRatingEntity> = list("SELECT * FROM own_ratings", ::ownRatingRows)

  public override suspend fun allBookNotesOnce(): List<BookNoteEntity> = list("SELECT * FROM book_notes", ::bookNoteRows)

  public override suspend fun allTombstonesOnce(): List<SyncTombstoneEntity> =
      list("SELECT * FROM sync_tombstones", ::tombstoneRows)

  public override suspend fun allKeyMapOnce(): List<KeyMapEntity> = list("SELECT * FROM key_map", ::keyMapRows)

  public override suspend fun upsertKeyMap(row: KeyMapEntity) = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfKeyMapEntity.upsert(_connection, row)
  }

  public override suspend fun upsertReceivedProgress(row: ReceivedProgressEntity) = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfReceivedProgressEntity.upsert(_connection, row)
  }

  /**
   * The five values bind in column order.
   */
  public override suspend fun putSyncDevice(deviceId: String, name: String, seenAt: Long, fileExportedAt: Long, fileSeenAt: Long) = write(
      "INSERT OR REPLACE INTO sync_devices (deviceId, name, seenAt, fileExportedAt, fileSeenAt) VALUES (?, ?, ?, ?, ?)",
      deviceId, name, seenAt, fileExportedAt, fileSeenAt,
  )

  /**
   * max keeps the larger value. With 1500 stored, a received 1200 leaves 1500 and a received 2000
   * replaces it. Unlike addListening, sending the same value twice changes nothing.
   */
  public override suspend fun keepListening(deviceId: String, day: String, ms: Long) = write(
      "INSERT INTO listening_days (deviceId, day, ms) VALUES (?, ?, ?) ON CONFLICT(deviceId, day) DO UPDATE SET ms = max(ms, excluded.ms)",
      deviceId, day, ms,
  )

  // ---- notes on books

  public override fun bookNotes(bookKey: String): Flow<List<BookNoteEntity>> =
      flow(arrayOf("book_notes"), "SELECT * FROM book_notes WHERE bookKey = ?", ::bookNoteRows, bookKey)

  public override fun allBookNotes(): Flow<List<BookNoteEntity>> =
      flow(arrayOf("book_notes"), "SELECT * FROM book_notes", ::bookNoteRows)

  /**
   * Gives null when no note has this uid.
   */
  public override suspend fun bookNoteOnce(uid: String): BookNoteEntity? =
      one("SELECT * FROM book_notes WHERE uid = ?", ::bookNoteRows, uid)

  public override suspend fun insertBookNote(note: BookNoteEntity) = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfBookNoteEntity.insert(_connection, note)
  }

  public override suspend fun deleteBookNote(uid: String) = write("DELETE FROM book_notes WHERE uid = ?", uid)

  /**
   * An unknown bookKey deletes nothing.
   */
  public override suspend fun deleteProgress(bookKey: String) = write("DELETE FROM progress WHERE bookKey = ?", bookKey)

  public override suspend fun deleteOwnRating(bookKey: String) = write("DELETE FROM own_ratings WHERE bookKey = ?", bookKey)

  /**
   * newKey binds to SET and oldKey to WHERE.
   */
  public override suspend fun moveBookmarks(newKey: String, oldKey: String) =
      write("UPDATE bookmarks SET bookKey = ? WHERE bookKey = ?", newKey, oldKey)

  public override suspend fun moveStops(newKey: String, oldKey: String) =
      write("UPDATE stops SET bookKey = ? WHERE bookKey = ?", newKey, oldKey)

  public override suspend fun moveBookNotes(newKey: String, oldKey: String) =
      write("UPDATE book_notes SET bookKey = ? WHERE bookKey = ?", newKey, oldKey)
  // ---- whole tables, as backups read and write them

  public override suspend fun tableRows(tables: List<String>): Map<String, List<Map<String, Any?>>> =
      performSuspending(__db, true, true) { _connection ->
        // Table names can't be bound; they come from the caller's own list.
        tables.associateWith { rows(_connection, "SELECT * FROM `$it`", ::anyRows, emptyArray()) }
      }

  /**
   * All tables are replaced in one write transaction. An exception from any statement, such as
   * bind refusing a value's type, stops the whole replacement.
   */
  public override suspend fun replaceRows(rows: Map<String, List<Map<String, Any?>>>) = performSuspending(__db, false, true) { _connection ->
    rows.forEach { (table, list) ->
      // Only the table's own column names go into the SQL; the values are bound.
      val columns = _connection.prepare("SELECT * FROM `$table`").use { s -> List(s.getColumnCount(), s::getColumnName) }
      // Empties the table before inserting. A table given an empty list ends up empty, and tables
      // not in the map are left alone.
      _connection.prepare("DELETE FROM `$table`").use { it.step() }
      // Each row gets its own INSERT, since rows may name different columns. Keys that are not
      // columns of the table are dropped: for a table with id and title, a row with id, title and
      // extra inserts only id and title.
      list.forEach { row ->
        val names = row.keys.filter { it in columns }
        // Columns a row leaves out get their default or NULL, as in any SQLite INSERT. Values bind
        // in the order of names.
        _connection.prepare(
          "INSERT INTO `$table` (${names.joinToString { "`$it`" }}) VALUES (${names.joinToString { "?" }})",
        ).use { bind(it, names.map(row::get).toTypedArray()); it.step() }
      }
    }
  }

  // ---- the shared query shapes

  /** Reads every row of [sql] with [reader], read-only and outside a transaction. */
  private suspend fun <T> list(sql: String, reader: (SQLiteStatement) -> () -> T, vararg args: Any?): List<T> =
      performSuspending(__db, true, false) { _connection -> rows(_connection, sql, reader, args) }

  /** The first row of [sql], or null when it gives none. */
  private suspend fun <T> one(sql: String, reader: (SQLiteStatement) -> () -> T, vararg args: Any?): T? =
      list(sql, reader, *args).firstOrNull()

  /** Every row of [sql], read again whenever one of [tables] changes. */
  private fun <T> flow(tables: Array<String>, sql: String, reader: (SQLiteStatement) -> () -> T, vararg args: Any?): Flow<List<T>> =
      createFlow(__db, false, tables) { _connection -> rows(_connection, sql, reader, args) }

  /** Runs one writing statement in a transaction. */
  private suspend fun write(sql: String, vararg args: Any?) = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(sql)
    // The statement is closed in finally even when binding or stepping throws.
    try {
      bind(_stmt, args)
      // A writing statement completes in one step, so step's Boolean result is not needed.
      _stmt.step()
    } finally {
      _stmt.close()
    }
    // Returns Unit rather than step's Boolean, so methods declared as = write(...) return Unit as
    // the interface expects.
    Unit
  }

  public companion object {
    /** No type converters are used. Every column maps directly to text, integer or real. */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

/** Runs [sql] on [connection] with [args] bound in order, and reads every row with [reader]. */
private fun <T> rows(connection: SQLiteConnection, sql: String, reader: (SQLiteStatement) -> () -> T, args: Array<out Any?>): List<T> {
  // The statement is prepared on each call and nothing is cached between calls.
  val _stmt: SQLiteStatement = connection.prepare(sql)
  try {
    // Binding comes before the reader runs. The reader needs only the column names, which the
    // prepared statement already has.
    bind(_stmt, args)
    // The reader looks its columns up once, before the first row.
    val _row: () -> T = reader(_stmt)
    val _result: MutableList<T> = mutableListOf()
    // step returns false after the last row. Each call of _row reads the current row, so every row
    // is copied into the list before the statement closes. No rows give an empty list.
    while (_stmt.step()) _result.add(_row())
    return _result
  } finally {
    _stmt.close()
  }
}

/** Binds query arguments from position 1 on; null binds SQL NULL. */
private fun bind(statement: SQLiteStatement, args: Array<out Any?>) = args.forEachIndexed { i, arg ->
  when (arg) {
    // SQLite parameters count from 1, hence i + 1. Int, Boolean and Float arguments reach the else
    // branch and throw, so callers pass Long for whole numbers.
    null -> statement.bindNull(i + 1)
    is String -> statement.bindText(i + 1, arg)
    is Long -> statement.bindLong(i + 1, arg)
    is Double -> statement.bindDouble(i + 1, arg)
    else -> throw IllegalArgumentException("cannot bind ${arg::class}")
  }
}

// ---- row readers: each looks its columns up by name, then reads one row per call

private fun columns(statement: SQLiteStatement, vararg names: String): IntArray =
    IntArray(names.size) { getColumnIndexOrThrow(statement, names[it]) }

/**
 * Nullable columns are checked with isNull first, so SQL NULL becomes Kotlin null. Non-null
 * columns are read directly.
 */
private fun SQLiteStatement.textOrNull(index: Int): String? = if (isNull(index)) null else getText(index)

/**
 * Does the same for nullable integers such as lastScanAt and bitrate.
 */
private fun SQLiteStatement.longOrNull(index: Int): Long? = if (isNull(index)) null else getLong(index)

/**
 * Narrows with toInt, which keeps the low 32 bits: a stored 4294967297 reads as 1.
 */
private fun SQLiteStatement.int(index: Int): Int = getLong(index).toInt()

/** Booleans are stored as integers; any value but 0 is true. */
private fun SQLiteStatement.bool(index: Int): Boolean = getLong(index).toInt() != 0

/**
 * The order of names in c matches the constructor's parameters, so c[3] is lastScanAt.
 */
private fun rootRows(s: SQLiteStatement): () -> RootEntity {
  val c = columns(s, "id", "treeUri", "displayName", "lastScanAt")
  return { RootEntity(s.getLong(c[0]), s.getText(c[1]), s.getText(c[2]), s.longOrNull(c[3])) }
}

/**
 * Twenty-seven columns are passed by position. When a column is added or moved, c[i] must stay
 * aligned with the BookEntity constructor.
 */
private fun bookRows(s: SQLiteStatement): () -> BookEntity {
  val c = columns(
    s, "bookKey", "rootId", "location", "locationKind", "title", "subtitle", "authors", "narrators", "series",
    "sequence", "year", "description", "language", "identified", "confidence", "form", "durationSec", "fileCount",
    "hasCover", "coverRelPath", "coverUri", "notes", "candidatesJson", "lastSeenAt", "imagesJson", "addedAt",
    "fileDescription",
  )
  // Returns the per-row reader. The column lookups above run once per query, not once per row.
  return {
    BookEntity(
      s.getText(c[0]), s.getLong(c[1]), s.getText(c[2]), s.getText(c[3]), s.getText(c[4]), s.textOrNull(c[5]),
      s.getText(c[6]), s.getText(c[7]), s.textOrNull(c[8]), s.textOrNull(c[9]), s.textOrNull(c[10]),
      s.textOrNull(c[11]), s.textOrNull(c[12]), s.bool(c[13]), s.getText(c[14]), s.textOrNull(c[15]),
      s.getDouble(c[16]), s.int(c[17]), s.bool(c[18]), s.textOrNull(c[19]), s.textOrNull(c[20]), s.getText(c[21]),
      s.getText(c[22]), s.getLong(c[23]), s.getText(c[24]), s.getLong(c[25]), s.textOrNull(c[26]),
    )
  }
}

/**
 * bitrate is nullable: it goes through longOrNull and then toInt, so NULL stays null.
 */
private fun audioFileRows(s: SQLiteStatement): () -> AudioFileEntity {
  val c = columns(
    s, "bookKey", "relPath", "uri", "order", "size", "durationSec", "startOffsetSec", "chaptersJson", "title", "mtime",
    "tagsJson", "hasCover", "codec", "bitrate",
  )
  return {
    AudioFileEntity(
      s.getText(c[0]), s.getText(c[1]), s.getText(c[2]), s.int(c[3]), s.getLong(c[4]), s.getDouble(c[5]),
      s.getDouble(c[6]), s.getText(c[7]), s.textOrNull(c[8]), s.getLong(c[9]), s.getText(c[10]), s.bool(c[11]),
      s.textOrNull(c[12]), s.longOrNull(c[13])?.toInt(),
    )
  }
}

/**
 * speed is stored as a real; it is read as Double and narrowed to Float, with NULL kept as null.
 * equalizer is nullable text.
 */
private fun progressRows(s: SQLiteStatement): () -> ProgressEntity {
  val c = columns(s, "bookKey", "positionMs", "updatedAt", "speed", "finished", "lastPlayedAt", "speedAt", "equalizer", "equalizerAt")
  return {
    ProgressEntity(
      s.getText(c[0]), s.getLong(c[1]), s.getLong(c[2]), if (s.isNull(c[3])) null else s.getDouble(c[3]).toFloat(),
      s.bool(c[4]), s.longOrNull(c[5]), s.getLong(c[6]), s.textOrNull(c[7]), s.getLong(c[8]),
    )
  }
}

/**
 * chapterIndex is narrowed to Int, and settled is an integer read as Boolean.
 */
private fun stopRows(s: SQLiteStatement): () -> StopEntity {
  val c = columns(s, "id", "bookKey", "positionMs", "chapterIndex", "at", "deviceId", "settled")
  return { StopEntity(s.getLong(c[0]), s.getText(c[1]), s.getLong(c[2]), s.int(c[3]), s.getLong(c[4]), s.getText(c[5]), s.bool(c[6])) }
}

private fun bookmarkRows(s: SQLiteStatement): () -> BookmarkEntity {
  val c = columns(s, "id", "bookKey", "positionMs", "note", "at", "uid", "noteAt", "deviceId")
  return {
    BookmarkEntity(
      s.getLong(c[0]), s.getText(c[1]), s.getLong(c[2]), s.textOrNull(c[3]), s.getLong(c[4]), s.getText(c[5]),
      s.getLong(c[6]), s.getText(c[7]),
    )
  }
}

/**
 * Sixteen columns. title, authors, narrators, confirmedAt and deviceId are read as non-null, and
 * the rest may be null.
 */
private fun confirmationRows(s: SQLiteStatement): () -> ConfirmationEntity {
  val c = columns(
    s, "bookKey", "title", "subtitle", "authors", "narrators", "series", "sequence", "year", "language", "description",
    "form", "url", "source", "confirmedAt", "deviceId", "imageUrl",
  )
  return {
    ConfirmationEntity(
      s.getText(c[0]), s.getText(c[1]), s.textOrNull(c[2]), s.getText(c[3]), s.getText(c[4]), s.textOrNull(c[5]),
      s.textOrNull(c[6]), s.textOrNull(c[7]), s.textOrNull(c[8]), s.textOrNull(c[9]), s.textOrNull(c[10]),
      s.textOrNull(c[11]), s.textOrNull(c[12]), s.getLong(c[13]), s.getText(c[14]), s.textOrNull(c[15]),
    )
  }
}

private fun readMarkRows(s: SQLiteStatement): () -> ReadMarkEntity {
  val c = columns(s, "bookKey", "readAt", "deviceId")
  return { ReadMarkEntity(s.getText(c[0]), s.getLong(c[1]), s.getText(c[2])) }
}

/**
 * source and imageUrl may be null; every other column is read as non-null.
 */
private fun coverRows(s: SQLiteStatement): () -> CoverEntity {
  val c = columns(s, "id", "bookKey", "kind", "path", "source", "imageUrl", "addedAt")
  return {
    CoverEntity(s.getLong(c[0]), s.getText(c[1]), s.getText(c[2]), s.getText(c[3]), s.textOrNull(c[4]), s.textOrNull(c[5]), s.getLong(c[6]))
  }
}

private fun syncDeviceRows(s: SQLiteStatement): () -> SyncDeviceEntity {
  val c = columns(s, "deviceId", "name", "seenAt", "fileExportedAt", "fileSeenAt")
  return { SyncDeviceEntity(s.getText(c[0]), s.getText(c[1]), s.getLong(c[2]), s.getLong(c[3]), s.getLong(c[4])) }
}

/**
 * ref may be null. The row has the same shape as a description choice.
 */
private fun coverChoiceRows(s: SQLiteStatement): () -> CoverChoiceEntity {
  val c = columns(s, "bookKey", "kind", "ref")
  return { CoverChoiceEntity(s.getText(c[0]), s.getText(c[1]), s.textOrNull(c[2])) }
}

private fun descriptionRows(s: SQLiteStatement): () -> DescriptionEntity {
  val c = columns(s, "id", "bookKey", "kind", "text", "source", "language", "pageUrl", "addedAt")
  return {
    DescriptionEntity(
      s.getLong(c[0]), s.getText(c[1]), s.getText(c[2]), s.getText(c[3]), s.textOrNull(c[4]), s.textOrNull(c[5]),
      s.textOrNull(c[6]), s.getLong(c[7]),
    )
  }
}

private fun descriptionChoiceRows(s: SQLiteStatement): () -> DescriptionChoiceEntity {
  val c = columns(s, "bookKey", "kind", "ref")
  return { DescriptionChoiceEntity(s.getText(c[0]), s.getText(c[1]), s.textOrNull(c[2])) }
}

private fun descriptionAttemptRows(s: SQLiteStatement): () -> DescriptionAttemptEntity {
  val c = columns(s, "bookKey", "at")
  return { DescriptionAttemptEntity(s.getText(c[0]), s.getLong(c[1])) }
}

/**
 * average may be null, and count is narrowed from the stored integer to Int.
 */
private fun ratingRows(s: SQLiteStatement): () -> RatingEntity {
  val c = columns(s, "bookKey", "average", "count", "source", "pageUrl", "title", "authors", "at", "foundTitle")
  return {
    RatingEntity(
      s.getText(c[0]), if (s.isNull(c[1])) null else s.getDouble(c[1]), s.int(c[2]), s.textOrNull(c[3]),
      s.textOrNull(c[4]), s.getText(c[5]), s.getText(c[6]), s.getLong(c[7]), s.textOrNull(c[8]),
    )
  }
}

/**
 * stars is narrowed to Int.
 */
private fun ownRatingRows(s: SQLiteStatement): () -> OwnRatingEntity {
  val c = columns(s, "bookKey", "stars", "at")
  return { OwnRatingEntity(s.getText(c[0]), s.int(c[1]), s.getLong(c[2])) }
}

/**
 * id is read first, although bookNoteOnce and deleteBookNote find notes by uid.
 */
private fun bookNoteRows(s: SQLiteStatement): () -> BookNoteEntity {
  val c = columns(s, "id", "uid", "bookKey", "bookTitle", "bookAuthors", "title", "text", "createdAt", "changedAt", "deviceId")
  return {
    BookNoteEntity(
      s.getLong(c[0]), s.getText(c[1]), s.getText(c[2]), s.getText(c[3]), s.getText(c[4]), s.getText(c[5]),
      s.getText(c[6]), s.getLong(c[7]), s.getLong(c[8]), s.getText(c[9]),
    )
  }
}

/** Any table's rows by column name, each value as its stored type gives it. */
private fun anyRows(s: SQLiteStatement): () -> Map<String, Any?> {
  // The names come from the prepared statement, so every column of the table is included, in table
  // order.
  val names = List(s.getColumnCount(), s::getColumnName)
  return {
    // The type is checked for each row and column because SQLite stores a type with each value:
    // the same column can give a Long in one row and a String in another.
    names.withIndex().associate { (i, name) ->
      name to when (s.getColumnType(i)) {
        SQLITE_DATA_NULL -> null
        SQLITE_DATA_INTEGER -> s.getLong(i)
        SQLITE_DATA_FLOAT -> s.getDouble(i)
        else -> s.getText(i)
      }
    }
  }
}

/**
 * ms is the Long that addListening adds to and keepListening keeps the larger of.
 */
private fun listeningRows(s: SQLiteStatement): () -> ListeningEntity {
  val c = columns(s, "deviceId", "day", "ms")
  return { ListeningEntity(s.getText(c[0]), s.getText(c[1]), s.getLong(c[2])) }
}

private fun tombstoneRows(s: SQLiteStatement): () -> SyncTombstoneEntity {
  val c = columns(s, "kind", "id", "at")
  return { SyncTombstoneEntity(s.getText(c[0]), s.getText(c[1]), s.getLong(c[2])) }
}

/**
 * Each row maps an oldKey to its newKey, and both are read as non-null.
 */
private fun keyMapRows(s: SQLiteStatement): () -> KeyMapEntity {
  val c = columns(s, "oldKey", "newKey")
  return { KeyMapEntity(s.getText(c[0]), s.getText(c[1])) }
}
