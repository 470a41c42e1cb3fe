package galvinix.desktop.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

import galvinix.app.share.store.RemoteDao
import galvinix.app.share.store.RemoteDao_Impl

import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated("androidx.room.RoomProcessor")
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class DesktopRemoteDatabase_Impl : DesktopRemoteDatabase() {
  private val _remoteDao: Lazy<RemoteDao> = lazy {
    RemoteDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(3, "44fb35f1afe94659dc8ecc2d7fe8cc4c", "c5bac2a7a5841ea67eb5e49779f3640c") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `remote_libraries` (`library` TEXT NOT NULL, `name` TEXT NOT NULL, `host` TEXT NOT NULL, `port` INTEGER NOT NULL, `fingerprint` TEXT NOT NULL, `seenAt` INTEGER NOT NULL, `revision` INTEGER NOT NULL, PRIMARY KEY(`library`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `remote_books` (`library` TEXT NOT NULL, `bookKey` TEXT NOT NULL, `json` TEXT NOT NULL, PRIMARY KEY(`library`, `bookKey`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `remote_progress` (`library` TEXT NOT NULL, `bookKey` TEXT NOT NULL, `positionMs` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `speed` REAL, `finished` INTEGER NOT NULL, `lastPlayedAt` INTEGER, `speedAt` INTEGER NOT NULL DEFAULT 0, `equalizer` TEXT, `equalizerAt` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`library`, `bookKey`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `remote_stops` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `library` TEXT NOT NULL, `bookKey` TEXT NOT NULL, `positionMs` INTEGER NOT NULL, `chapterIndex` INTEGER NOT NULL, `at` INTEGER NOT NULL, `deviceId` TEXT NOT NULL, `settled` INTEGER NOT NULL)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_remote_stops_library_bookKey` ON `remote_stops` (`library`, `bookKey`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `remote_bookmarks` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `library` TEXT NOT NULL, `bookKey` TEXT NOT NULL, `positionMs` INTEGER NOT NULL, `note` TEXT, `at` INTEGER NOT NULL, `uid` TEXT NOT NULL DEFAULT '', `noteAt` INTEGER NOT NULL DEFAULT 0, `deviceId` TEXT NOT NULL DEFAULT '')")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_remote_bookmarks_library_bookKey` ON `remote_bookmarks` (`library`, `bookKey`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `remote_read_marks` (`library` TEXT NOT NULL, `bookKey` TEXT NOT NULL, `readAt` INTEGER NOT NULL, `deviceId` TEXT NOT NULL, PRIMARY KEY(`library`, `bookKey`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `remote_own_ratings` (`library` TEXT NOT NULL, `bookKey` TEXT NOT NULL, `stars` INTEGER NOT NULL, `at` INTEGER NOT NULL, PRIMARY KEY(`library`, `bookKey`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '44fb35f1afe94659dc8ecc2d7fe8cc4c')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `remote_libraries`")
        connection.execSQL("DROP TABLE IF EXISTS `remote_books`")
        connection.execSQL("DROP TABLE IF EXISTS `remote_progress`")
        connection.execSQL("DROP TABLE IF EXISTS `remote_stops`")
        connection.execSQL("DROP TABLE IF EXISTS `remote_bookmarks`")
        connection.execSQL("DROP TABLE IF EXISTS `remote_read_marks`")
        connection.execSQL("DROP TABLE IF EXISTS `remote_own_ratings`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsRemoteLibraries: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRemoteLibraries.put("library", TableInfo.Column("library", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRemoteLibraries.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRemoteLibraries.put("host", TableInfo.Column("host", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRemoteLibraries.put("port", TableInfo.Column("port", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRemoteLibraries.put("fingerprint", TableInfo.Column("fingerprint", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRemoteLibraries.put("seenAt", TableInfo.Column("seenAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRemoteLibraries.put("revision", TableInfo.Column("revision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRemoteLibraries: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRemoteLibraries: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRemoteLibraries: TableInfo = TableInfo("remote_libraries", _columnsRemoteLibraries, _foreignKeysRemoteLibraries, _indicesRemoteLibraries)
        val _existingRemoteLibraries: TableInfo = read(connection, "remote_libraries")
        if (!_infoRemoteLibraries.equals(_existingRemoteLibraries)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |remote_libraries(galvinix.app.share.store.RemoteLibraryEntity).
              | Expected:
              |""".trimMargin() + _infoRemoteLibraries + """
              |
              | Found:
              |""".trimMargin() + _existingRemoteLibraries)
        }
        val _columnsRemoteBooks: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRemoteBooks.put("library", TableInfo.Column("library", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRemoteBooks.put("bookKey", TableInfo.Column("bookKey", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRemoteBooks.put("json", TableInfo.Column("json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRemoteBooks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRemoteBooks: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRemoteBooks: TableInfo = TableInfo("remote_books", _columnsRemoteBooks, _foreignKeysRemoteBooks, _indicesRemoteBooks)
        val _existingRemoteBooks: TableInfo = read(connection, "remote_books")
        if (!_infoRemoteBooks.equals(_existingRemoteBooks)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |remote_books(galvinix.app.share.store.RemoteBookEntity).
              | Expected:
              |""".trimMargin() + _infoRemoteBooks + """
              |
              | Found:
              |""".trimMargin() + _existingRemoteBooks)
        }
        val _columnsRemoteProgress: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRemoteProgress.put("library", TableInfo.Column("library", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRemoteProgress.put("bookKey", TableInfo.Column("bookKey", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRemoteProgress.put("positionMs", TableInfo.Column("positionMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRemoteProgress.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRemoteProgress.put("speed", TableInfo.Column("speed", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRemoteProgress.put("finished", TableInfo.Column("finished", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRemoteProgress.put("lastPlayedAt", TableInfo.Column("lastPlayedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRemoteProgress.put("speedAt", TableInfo.Column("speedAt", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsRemoteProgress.put("equalizer", TableInfo.Column("equalizer", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRemoteProgress.put("equalizerAt", TableInfo.Column("equalizerAt", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRemoteProgress: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRemoteProgress: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRemoteProgress: TableInfo = TableInfo("remote_progress", _columnsRemoteProgress, _foreignKeysRemoteProgress, _indicesRemoteProgress)
        val _existingRemoteProgress: TableInfo = read(connection, "remote_progress")
        if (!_infoRemoteProgress.equals(_existingRemoteProgress)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |remote_progress(galvinix.app.share.store.RemoteProgressEntity).
              | Expected:
              |""".trimMargin() + _infoRemoteProgress + """
              |
              | Found:
              |""".trimMargin() + _existingRemoteProgress)
        }
        val _columnsRemoteStops: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRemoteStops.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRemoteStops.put("library", TableInfo.Column("library", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRemoteStops.put("bookKey", TableInfo.Column("bookKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRemoteStops.put("positionMs", TableInfo.Column("positionMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRemoteStops.put("chapterIndex", TableInfo.Column("chapterIndex", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRemoteStops.put("at", TableInfo.Column("at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRemoteStops.put("deviceId", TableInfo.Column("deviceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRemoteStops.put("settled", TableInfo.Column("settled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRemoteStops: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRemoteStops: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesRemoteStops.add(TableInfo.Index("index_remote_stops_library_bookKey", false, listOf("library", "bookKey"), listOf("ASC", "ASC")))
        val _infoRemoteStops: TableInfo = TableInfo("remote_stops", _columnsRemoteStops, _foreignKeysRemoteStops, _indicesRemoteStops)
        val _existingRemoteStops: TableInfo = read(connection, "remote_stops")
        if (!_infoRemoteStops.equals(_existingRemoteStops)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |remote_stops(galvinix.app.share.store.RemoteStopEntity).
              | Expected:
              |""".trimMargin() + _infoRemoteStops + """
              |
              | Found:
              |""".trimMargin() + _existingRemoteStops)
        }
        val _columnsRemoteBookmarks: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRemoteBookmarks.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRemoteBookmarks.put("library", TableInfo.Column("library", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRemoteBookmarks.put("bookKey", TableInfo.Column("bookKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRemoteBookmarks.put("positionMs", TableInfo.Column("positionMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRemoteBookmarks.put("note", TableInfo.Column("note", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRemoteBookmarks.put("at", TableInfo.Column("at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRemoteBookmarks.put("uid", TableInfo.Column("uid", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsRemoteBookmarks.put("noteAt", TableInfo.Column("noteAt", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsRemoteBookmarks.put("deviceId", TableInfo.Column("deviceId", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRemoteBookmarks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRemoteBookmarks: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesRemoteBookmarks.add(TableInfo.Index("index_remote_bookmarks_library_bookKey", false, listOf("library", "bookKey"), listOf("ASC", "ASC")))
        val _infoRemoteBookmarks: TableInfo = TableInfo("remote_bookmarks", _columnsRemoteBookmarks, _foreignKeysRemoteBookmarks, _indicesRemoteBookmarks)
        val _existingRemoteBookmarks: TableInfo = read(connection, "remote_bookmarks")
        if (!_infoRemoteBookmarks.equals(_existingRemoteBookmarks)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |remote_bookmarks(galvinix.app.share.store.RemoteBookmarkEntity).
              | Expected:
              |""".trimMargin() + _infoRemoteBookmarks + """
              |
              | Found:
              |""".trimMargin() + _existingRemoteBookmarks)
        }
        val _columnsRemoteReadMarks: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRemoteReadMarks.put("library", TableInfo.Column("library", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRemoteReadMarks.put("bookKey", TableInfo.Column("bookKey", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRemoteReadMarks.put("readAt", TableInfo.Column("readAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRemoteReadMarks.put("deviceId", TableInfo.Column("deviceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRemoteReadMarks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRemoteReadMarks: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRemoteReadMarks: TableInfo = TableInfo("remote_read_marks", _columnsRemoteReadMarks, _foreignKeysRemoteReadMarks, _indicesRemoteReadMarks)
        val _existingRemoteReadMarks: TableInfo = read(connection, "remote_read_marks")
        if (!_infoRemoteReadMarks.equals(_existingRemoteReadMarks)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |remote_read_marks(galvinix.app.share.store.RemoteReadMarkEntity).
              | Expected:
              |""".trimMargin() + _infoRemoteReadMarks + """
              |
              | Found:
              |""".trimMargin() + _existingRemoteReadMarks)
        }
        val _columnsRemoteOwnRatings: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRemoteOwnRatings.put("library", TableInfo.Column("library", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRemoteOwnRatings.put("bookKey", TableInfo.Column("bookKey", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRemoteOwnRatings.put("stars", TableInfo.Column("stars", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRemoteOwnRatings.put("at", TableInfo.Column("at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRemoteOwnRatings: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRemoteOwnRatings: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRemoteOwnRatings: TableInfo = TableInfo("remote_own_ratings", _columnsRemoteOwnRatings, _foreignKeysRemoteOwnRatings, _indicesRemoteOwnRatings)
        val _existingRemoteOwnRatings: TableInfo = read(connection, "remote_own_ratings")
        if (!_infoRemoteOwnRatings.equals(_existingRemoteOwnRatings)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |remote_own_ratings(galvinix.app.share.store.RemoteOwnRatingEntity).
              | Expected:
              |""".trimMargin() + _infoRemoteOwnRatings + """
              |
              | Found:
              |""".trimMargin() + _existingRemoteOwnRatings)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "remote_libraries", "remote_books", "remote_progress", "remote_stops", "remote_bookmarks", "remote_read_marks", "remote_own_ratings")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(RemoteDao::class, RemoteDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun remote(): RemoteDao = _remoteDao.value
}
