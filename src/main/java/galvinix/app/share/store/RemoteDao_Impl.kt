/*
 * Maps the remote_* tables onto the RemoteDao interface through Room's SQLiteStatement API. Each
 * method prepares one SQL statement, binds its string arguments, steps it and closes it in a
 * finally block. Writes go through performSuspending in a write transaction, and reads go through
 * it in read-only mode. storeSnapshot, deleteLibrary and deleteAllMarks wrap the interface's own
 * default bodies in one transaction, so everything those bodies do commits or rolls back as a
 * unit. Read methods find column positions by name once per call, then copy each row into an
 * entity, turning nullable columns into Kotlin nulls and integer flags into Booleans.
 */
package galvinix.app.share.store

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "ConvertToStringTemplate", "LocalVariableName", "LocalVariableType", "PrivatePropertyName", "RedundantVisibilityModifier", "RedundantOverride")
public class RemoteDao_Impl(
  __db: RoomDatabase,
) : RemoteDao {
  /**
   * The database that every method runs against. It supplies the connections that
   * performSuspending and performInTransactionSuspending hand to the blocks below.
   */
  private val __db: RoomDatabase

  /**
   * Reused on each insertBooks call. It prepares the INSERT OR ABORT statement and binds one book
   * at a time.
   */
  private val __insertAdapterOfRemoteBookEntity: EntityInsertAdapter<RemoteBookEntity>

  /**
   * Pairs an insert adapter with an update adapter for remote_libraries. upsertLibrary relies on
   * it to try the insert first and fall back to the update when a conflicting row already exists.
   */
  private val __upsertAdapterOfRemoteLibraryEntity: EntityUpsertAdapter<RemoteLibraryEntity>
  init {
    this.__db = __db
    // Bind positions 1 to 3 must follow the column order in the query below: library, bookKey,
    // json.
    this.__insertAdapterOfRemoteBookEntity = object : EntityInsertAdapter<RemoteBookEntity>() {
      // OR ABORT makes a constraint conflict fail the statement with an exception. Because
      // insertBooks runs inside a transaction, rows already inserted from the same list are rolled
      // back as well.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `remote_books` (`library`,`bookKey`,`json`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: RemoteBookEntity) {
        statement.bindText(1, entity.library)
        statement.bindText(2, entity.bookKey)
        statement.bindText(3, entity.json)
      }
    }
    // The insert half uses a plain INSERT, so a duplicate key raises a uniqueness error. The
    // upsert adapter treats that error as the signal to run the UPDATE half with the same entity.
    this.__upsertAdapterOfRemoteLibraryEntity = EntityUpsertAdapter<RemoteLibraryEntity>(object : EntityInsertAdapter<RemoteLibraryEntity>() {
      protected override fun createQuery(): String = "INSERT INTO `remote_libraries` (`library`,`name`,`host`,`port`,`fingerprint`,`seenAt`,`revision`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: RemoteLibraryEntity) {
        statement.bindText(1, entity.library)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.host)
        // port is an Int on the entity but is bound as a 64-bit integer. libraries() and library()
        // narrow it back with toInt.
        statement.bindLong(4, entity.port.toLong())
        statement.bindText(5, entity.fingerprint)
        statement.bindLong(6, entity.seenAt)
        statement.bindLong(7, entity.revision)
      }
    }, object : EntityDeleteOrUpdateAdapter<RemoteLibraryEntity>() {
      // The UPDATE rewrites every column, including library itself. The row is found through the
      // library value bound at position 8, which is the same value bound at position 1, so the
      // matched key keeps its value.
      protected override fun createQuery(): String = "UPDATE `remote_libraries` SET `library` = ?,`name` = ?,`host` = ?,`port` = ?,`fingerprint` = ?,`seenAt` = ?,`revision` = ? WHERE `library` = ?"

      // Positions 1 to 7 repeat the insert binding exactly, so both halves of the upsert write
      // identical column values.
      protected override fun bind(statement: SQLiteStatement, entity: RemoteLibraryEntity) {
        statement.bindText(1, entity.library)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.host)
        statement.bindLong(4, entity.port.toLong())
        statement.bindText(5, entity.fingerprint)
        statement.bindLong(6, entity.seenAt)
        statement.bindLong(7, entity.revision)
        // Fills the WHERE placeholder. If it were left unbound, SQLite would treat it as NULL and
        // the UPDATE would match no row.
        statement.bindText(8, entity.library)
      }
    })
  }

  /**
   * Inserts the whole list in one write transaction. An empty list inserts nothing.
   */
  public override suspend fun insertBooks(books: List<RemoteBookEntity>) {
    // The flags are isReadOnly = false and inTransaction = true, so every insert from the adapter
    // shares one transaction on a writer connection.
    return performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfRemoteBookEntity.insert(_connection, books)
    }
  }

  /**
   * Runs the interface's default storeSnapshot body inside a single transaction. A failure part
   * way through leaves the tables as they were before the call.
   */
  public override suspend fun storeSnapshot(row: RemoteLibraryEntity, books: List<RemoteBookEntity>) {
    return performInTransactionSuspending(__db) {
      super@RemoteDao_Impl.storeSnapshot(row, books)
    }
  }

  /**
   * Follows the storeSnapshot pattern: the default deleteLibrary body from RemoteDao runs as one
   * atomic transaction.
   */
  public override suspend fun deleteLibrary(library: String) {
    return performInTransactionSuspending(__db) {
      super@RemoteDao_Impl.deleteLibrary(library)
    }
  }

  /**
   * Makes the default deleteAllMarks body atomic, so the tables it touches are cleared together or
   * not at all.
   */
  public override suspend fun deleteAllMarks() {
    return performInTransactionSuspending(__db) {
      super@RemoteDao_Impl.deleteAllMarks()
    }
  }

  /**
   * Inserts the row, or on a uniqueness conflict updates the existing row matched by library. Any
   * other failure propagates to the caller.
   */
  public override suspend fun upsertLibrary(row: RemoteLibraryEntity) {
    return performSuspending(__db, false, true) { _connection ->
      __upsertAdapterOfRemoteLibraryEntity.upsert(_connection, row)
    }
  }

  /**
   * Returns every stored library, or an empty list when the table has none.
   */
  public override suspend fun libraries(): List<RemoteLibraryEntity> {
    // Ordering by rowid gives a defined order across calls instead of leaving it to the query
    // plan.
    val _sql: String = "SELECT * FROM remote_libraries ORDER BY rowid"
    // Runs read-only and outside an explicit transaction (isReadOnly = true, inTransaction =
    // false).
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are looked up by name because SELECT * leaves their positions to the table
        // definition. A missing column throws here, before any row is read.
        val _columnIndexOfLibrary: Int = getColumnIndexOrThrow(_stmt, "library")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfHost: Int = getColumnIndexOrThrow(_stmt, "host")
        val _columnIndexOfPort: Int = getColumnIndexOrThrow(_stmt, "port")
        val _columnIndexOfFingerprint: Int = getColumnIndexOrThrow(_stmt, "fingerprint")
        val _columnIndexOfSeenAt: Int = getColumnIndexOrThrow(_stmt, "seenAt")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _result: MutableList<RemoteLibraryEntity> = mutableListOf()
        // step() returns false once the rows run out, which ends the loop. Each pass maps the
        // current row into a new entity.
        while (_stmt.step()) {
          val _item: RemoteLibraryEntity
          val _tmpLibrary: String
          _tmpLibrary = _stmt.getText(_columnIndexOfLibrary)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpHost: String
          _tmpHost = _stmt.getText(_columnIndexOfHost)
          val _tmpPort: Int
          // The stored integer is read as a Long and narrowed with toInt; for example, 8080 comes
          // back as 8080.
          _tmpPort = _stmt.getLong(_columnIndexOfPort).toInt()
          val _tmpFingerprint: String
          _tmpFingerprint = _stmt.getText(_columnIndexOfFingerprint)
          val _tmpSeenAt: Long
          _tmpSeenAt = _stmt.getLong(_columnIndexOfSeenAt)
          val _tmpRevision: Long
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision)
          _item = RemoteLibraryEntity(_tmpLibrary,_tmpName,_tmpHost,_tmpPort,_tmpFingerprint,_tmpSeenAt,_tmpRevision)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement even when a column lookup or a read
        // throws.
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one library by its library value and returns null when no row matches.
   */
  public override suspend fun library(library: String): RemoteLibraryEntity? {
    val _sql: String = "SELECT * FROM remote_libraries WHERE library = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // SQLite numbers placeholders from 1, so the single ? takes index 1.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, library)
        val _columnIndexOfLibrary: Int = getColumnIndexOrThrow(_stmt, "library")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfHost: Int = getColumnIndexOrThrow(_stmt, "host")
        val _columnIndexOfPort: Int = getColumnIndexOrThrow(_stmt, "port")
        val _columnIndexOfFingerprint: Int = getColumnIndexOrThrow(_stmt, "fingerprint")
        val _columnIndexOfSeenAt: Int = getColumnIndexOrThrow(_stmt, "seenAt")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _result: RemoteLibraryEntity?
        if (_stmt.step()) {
          val _tmpLibrary: String
          _tmpLibrary = _stmt.getText(_columnIndexOfLibrary)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpHost: String
          _tmpHost = _stmt.getText(_columnIndexOfHost)
          val _tmpPort: Int
          _tmpPort = _stmt.getLong(_columnIndexOfPort).toInt()
          val _tmpFingerprint: String
          _tmpFingerprint = _stmt.getText(_columnIndexOfFingerprint)
          val _tmpSeenAt: Long
          _tmpSeenAt = _stmt.getLong(_columnIndexOfSeenAt)
          val _tmpRevision: Long
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision)
          _result = RemoteLibraryEntity(_tmpLibrary,_tmpName,_tmpHost,_tmpPort,_tmpFingerprint,_tmpSeenAt,_tmpRevision)
        } else {
          // A query with no matching row ends here, so callers must handle null rather than an
          // exception.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the books stored for one library in rowid order. An unknown library yields an empty
   * list.
   */
  public override suspend fun books(library: String): List<RemoteBookEntity> {
    val _sql: String = "SELECT * FROM remote_books WHERE library = ? ORDER BY rowid"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, library)
        val _columnIndexOfLibrary: Int = getColumnIndexOrThrow(_stmt, "library")
        val _columnIndexOfBookKey: Int = getColumnIndexOrThrow(_stmt, "bookKey")
        val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "json")
        val _result: MutableList<RemoteBookEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RemoteBookEntity
          val _tmpLibrary: String
          _tmpLibrary = _stmt.getText(_columnIndexOfLibrary)
          val _tmpBookKey: String
          _tmpBookKey = _stmt.getText(_columnIndexOfBookKey)
          val _tmpJson: String
          _tmpJson = _stmt.getText(_columnIndexOfJson)
          _item = RemoteBookEntity(_tmpLibrary,_tmpBookKey,_tmpJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads every progress row across all libraries in one pass, with no ORDER BY, so row order is
   * not defined.
   */
  public override suspend fun allProgressOnce(): List<RemoteProgressEntity> {
    val _sql: String = "SELECT * FROM remote_progress"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfLibrary: Int = getColumnIndexOrThrow(_stmt, "library")
        val _columnIndexOfBookKey: Int = getColumnIndexOrThrow(_stmt, "bookKey")
        val _columnIndexOfPositionMs: Int = getColumnIndexOrThrow(_stmt, "positionMs")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfSpeed: Int = getColumnIndexOrThrow(_stmt, "speed")
        val _columnIndexOfFinished: Int = getColumnIndexOrThrow(_stmt, "finished")
        val _columnIndexOfLastPlayedAt: Int = getColumnIndexOrThrow(_stmt, "lastPlayedAt")
        val _columnIndexOfSpeedAt: Int = getColumnIndexOrThrow(_stmt, "speedAt")
        val _columnIndexOfEqualizer: Int = getColumnIndexOrThrow(_stmt, "equalizer")
        val _columnIndexOfEqualizerAt: Int = getColumnIndexOrThrow(_stmt, "equalizerAt")
        val _result: MutableList<RemoteProgressEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RemoteProgressEntity
          val _tmpLibrary: String
          _tmpLibrary = _stmt.getText(_columnIndexOfLibrary)
          val _tmpBookKey: String
          _tmpBookKey = _stmt.getText(_columnIndexOfBookKey)
          val _tmpPositionMs: Long
          _tmpPositionMs = _stmt.getLong(_columnIndexOfPositionMs)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpSpeed: Float?
          if (_stmt.isNull(_columnIndexOfSpeed)) {
            _tmpSpeed = null
          } else {
            _tmpSpeed = _stmt.getDouble(_columnIndexOfSpeed).toFloat()
          }
          val _tmpFinished: Boolean
          val _tmp: Int
          // finished is stored as an integer, and any nonzero value maps to true: 1 becomes true
          // and 0 becomes false.
          _tmp = _stmt.getLong(_columnIndexOfFinished).toInt()
          _tmpFinished = _tmp != 0
          val _tmpLastPlayedAt: Long?
          if (_stmt.isNull(_columnIndexOfLastPlayedAt)) {
            _tmpLastPlayedAt = null
          } else {
            _tmpLastPlayedAt = _stmt.getLong(_columnIndexOfLastPlayedAt)
          }
          // speedAt and equalizerAt are read without a null check, unlike speed and equalizer,
          // which may be NULL.
          val _tmpSpeedAt: Long
          _tmpSpeedAt = _stmt.getLong(_columnIndexOfSpeedAt)
          val _tmpEqualizer: String?
          if (_stmt.isNull(_columnIndexOfEqualizer)) {
            _tmpEqualizer = null
          } else {
            _tmpEqualizer = _stmt.getText(_columnIndexOfEqualizer)
          }
          val _tmpEqualizerAt: Long
          _tmpEqualizerAt = _stmt.getLong(_columnIndexOfEqualizerAt)
          _item = RemoteProgressEntity(_tmpLibrary,_tmpBookKey,_tmpPositionMs,_tmpUpdatedAt,_tmpSpeed,_tmpFinished,_tmpLastPlayedAt,_tmpSpeedAt,_tmpEqualizer,_tmpEqualizerAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads every stop row across all libraries. The row id becomes the first constructor argument
   * of each entity.
   */
  public override suspend fun allStopsOnce(): List<RemoteStopEntity> {
    val _sql: String = "SELECT * FROM remote_stops"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfLibrary: Int = getColumnIndexOrThrow(_stmt, "library")
        val _columnIndexOfBookKey: Int = getColumnIndexOrThrow(_stmt, "bookKey")
        val _columnIndexOfPositionMs: Int = getColumnIndexOrThrow(_stmt, "positionMs")
        val _columnIndexOfChapterIndex: Int = getColumnIndexOrThrow(_stmt, "chapterIndex")
        val _columnIndexOfAt: Int = getColumnIndexOrThrow(_stmt, "at")
        val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "deviceId")
        val _columnIndexOfSettled: Int = getColumnIndexOrThrow(_stmt, "settled")
        val _result: MutableList<RemoteStopEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RemoteStopEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpLibrary: String
          _tmpLibrary = _stmt.getText(_columnIndexOfLibrary)
          val _tmpBookKey: String
          _tmpBookKey = _stmt.getText(_columnIndexOfBookKey)
          val _tmpPositionMs: Long
          _tmpPositionMs = _stmt.getLong(_columnIndexOfPositionMs)
          val _tmpChapterIndex: Int
          // chapterIndex is narrowed from Long to Int in the same way as port.
          _tmpChapterIndex = _stmt.getLong(_columnIndexOfChapterIndex).toInt()
          val _tmpAt: Long
          _tmpAt = _stmt.getLong(_columnIndexOfAt)
          val _tmpDeviceId: String
          _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId)
          val _tmpSettled: Boolean
          val _tmp: Int
          // settled follows the same nonzero-is-true rule as finished.
          _tmp = _stmt.getLong(_columnIndexOfSettled).toInt()
          _tmpSettled = _tmp != 0
          _item = RemoteStopEntity(_tmpId,_tmpLibrary,_tmpBookKey,_tmpPositionMs,_tmpChapterIndex,_tmpAt,_tmpDeviceId,_tmpSettled)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads every bookmark. Only note is checked for NULL; uid, noteAt and deviceId are read
   * directly.
   */
  public override suspend fun allBookmarksOnce(): List<RemoteBookmarkEntity> {
    val _sql: String = "SELECT * FROM remote_bookmarks"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfLibrary: Int = getColumnIndexOrThrow(_stmt, "library")
        val _columnIndexOfBookKey: Int = getColumnIndexOrThrow(_stmt, "bookKey")
        val _columnIndexOfPositionMs: Int = getColumnIndexOrThrow(_stmt, "positionMs")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfAt: Int = getColumnIndexOrThrow(_stmt, "at")
        val _columnIndexOfUid: Int = getColumnIndexOrThrow(_stmt, "uid")
        val _columnIndexOfNoteAt: Int = getColumnIndexOrThrow(_stmt, "noteAt")
        val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "deviceId")
        val _result: MutableList<RemoteBookmarkEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RemoteBookmarkEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpLibrary: String
          _tmpLibrary = _stmt.getText(_columnIndexOfLibrary)
          val _tmpBookKey: String
          _tmpBookKey = _stmt.getText(_columnIndexOfBookKey)
          val _tmpPositionMs: Long
          _tmpPositionMs = _stmt.getLong(_columnIndexOfPositionMs)
          // A NULL note stays null, so a bookmark without text differs from one whose note is an
          // empty string.
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpAt: Long
          _tmpAt = _stmt.getLong(_columnIndexOfAt)
          val _tmpUid: String
          _tmpUid = _stmt.getText(_columnIndexOfUid)
          val _tmpNoteAt: Long
          _tmpNoteAt = _stmt.getLong(_columnIndexOfNoteAt)
          val _tmpDeviceId: String
          _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId)
          _item = RemoteBookmarkEntity(_tmpId,_tmpLibrary,_tmpBookKey,_tmpPositionMs,_tmpNote,_tmpAt,_tmpUid,_tmpNoteAt,_tmpDeviceId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads every read mark, and all four columns are read without null checks.
   */
  public override suspend fun allReadMarksOnce(): List<RemoteReadMarkEntity> {
    val _sql: String = "SELECT * FROM remote_read_marks"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfLibrary: Int = getColumnIndexOrThrow(_stmt, "library")
        val _columnIndexOfBookKey: Int = getColumnIndexOrThrow(_stmt, "bookKey")
        val _columnIndexOfReadAt: Int = getColumnIndexOrThrow(_stmt, "readAt")
        val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "deviceId")
        val _result: MutableList<RemoteReadMarkEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RemoteReadMarkEntity
          val _tmpLibrary: String
          _tmpLibrary = _stmt.getText(_columnIndexOfLibrary)
          val _tmpBookKey: String
          _tmpBookKey = _stmt.getText(_columnIndexOfBookKey)
          val _tmpReadAt: Long
          _tmpReadAt = _stmt.getLong(_columnIndexOfReadAt)
          val _tmpDeviceId: String
          _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId)
          _item = RemoteReadMarkEntity(_tmpLibrary,_tmpBookKey,_tmpReadAt,_tmpDeviceId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads every own rating. stars is stored as an integer and narrowed to Int.
   */
  public override suspend fun allOwnRatingsOnce(): List<RemoteOwnRatingEntity> {
    val _sql: String = "SELECT * FROM remote_own_ratings"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfLibrary: Int = getColumnIndexOrThrow(_stmt, "library")
        val _columnIndexOfBookKey: Int = getColumnIndexOrThrow(_stmt, "bookKey")
        val _columnIndexOfStars: Int = getColumnIndexOrThrow(_stmt, "stars")
        val _columnIndexOfAt: Int = getColumnIndexOrThrow(_stmt, "at")
        val _result: MutableList<RemoteOwnRatingEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RemoteOwnRatingEntity
          val _tmpLibrary: String
          _tmpLibrary = _stmt.getText(_columnIndexOfLibrary)
          val _tmpBookKey: String
          _tmpBookKey = _stmt.getText(_columnIndexOfBookKey)
          val _tmpStars: Int
          _tmpStars = _stmt.getLong(_columnIndexOfStars).toInt()
          val _tmpAt: Long
          _tmpAt = _stmt.getLong(_columnIndexOfAt)
          _item = RemoteOwnRatingEntity(_tmpLibrary,_tmpBookKey,_tmpStars,_tmpAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes only the remote_libraries row for one library and leaves the other tables untouched. A
   * library with no row deletes nothing and raises no error.
   */
  public override suspend fun deleteLibraryRow(library: String) {
    val _sql: String = "DELETE FROM remote_libraries WHERE library = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, library)
        // A DELETE returns no rows, so a single step runs the whole statement, and its Boolean
        // result is not needed.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every remote_books row for the given library in one statement.
   */
  public override suspend fun deleteBooks(library: String) {
    val _sql: String = "DELETE FROM remote_books WHERE library = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, library)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Clears remote_progress for all libraries. Running it on an empty table deletes nothing and
   * raises no error.
   */
  public override suspend fun deleteAllProgress() {
    val _sql: String = "DELETE FROM remote_progress"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Empties remote_stops. Like each deleteAll method here, it runs in its own write transaction,
   * so clearing several tables with separate calls is atomic only inside an outer transaction.
   */
  public override suspend fun deleteAllStops() {
    val _sql: String = "DELETE FROM remote_stops"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Empties remote_bookmarks for every library in one write transaction.
   */
  public override suspend fun deleteAllBookmarks() {
    val _sql: String = "DELETE FROM remote_bookmarks"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Empties remote_read_marks for every library in one write transaction.
   */
  public override suspend fun deleteAllReadMarks() {
    val _sql: String = "DELETE FROM remote_read_marks"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Empties remote_own_ratings for every library in one write transaction.
   */
  public override suspend fun deleteAllOwnRatings() {
    val _sql: String = "DELETE FROM remote_own_ratings"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Registers no type converters, because every column maps directly to a String, Long, Int,
     * Float or Boolean.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
