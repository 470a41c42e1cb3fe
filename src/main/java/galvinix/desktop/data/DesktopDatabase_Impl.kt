/*
 * Binds the desktop app's Room database to its SQLite file and to the library DAO. The open
 * delegate from createOpenDelegate holds schema version 16. It can create or drop all twenty-one
 * tables and checks an existing file table by table against the expected layout. The expected
 * layout is held twice: as SQL text in createAllTables and as TableInfo maps in onValidateSchema.
 * The two must describe the same columns, types, nullability, defaults, keys and indices, or
 * validation fails on a freshly created file. The invalidation tracker watches the same table
 * names. The DAO is built lazily against this instance, so every caller shares one DAO object.
 */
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

import galvinix.app.data.LibraryDao
import galvinix.app.data.LibraryDao_Impl

import kotlin.reflect.KClass

/**
 * Concrete database type for DesktopDatabase. Room calls its overrides while opening the file:
 * first to get the open delegate, then to set up invalidation tracking and type converters. The
 * suppressions cover the casts and deprecated calls used in this class.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class DesktopDatabase_Impl : DesktopDatabase() {
  /**
   * Builds the DAO on first access and keeps it. Kotlin's lazy uses synchronized initialisation by
   * default, so concurrent first calls to library() still get one LibraryDao_Impl bound to this
   * database.
   */
  private val _libraryDao: Lazy<LibraryDao> = lazy {
    LibraryDao_Impl(this)
  }

  /**
   * Builds a fresh delegate on each call. It holds nothing besides the version, the two hashes and
   * the overrides, so all schema knowledge for opening, creating, migrating and checking the file
   * lives inside this one object.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 16 is what Room compares with the file's user_version to decide whether migrations
    // run. The first hash must equal the one written into room_master_table in createAllTables;
    // both strings are the same literal here. If the file's stored hash differs from these, Room
    // treats the schema as changed.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(16,
        "6ef5817bc5e936619ae3d5b25355b7cb", "d1f8935d193ee7edece49743493d4cbd") {
      // Runs when Room creates a new file, and again after dropAllTables in a destructive rebuild.
      // Every statement uses IF NOT EXISTS, so a table or index already present is left untouched
      // rather than raising an error.
      public override fun createAllTables(connection: SQLiteConnection) {
        // AUTOINCREMENT makes SQLite hand out ids that are never reused, even after the highest
        // row is deleted. lastScanAt is the only nullable column here, so a root can exist before
        // any scan has stamped it.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `roots` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `treeUri` TEXT NOT NULL, `displayName` TEXT NOT NULL, `lastScanAt` INTEGER)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `books` (`bookKey` TEXT NOT NULL, `rootId` INTEGER NOT NULL, `location` TEXT NOT NULL, `locationKind` TEXT NOT NULL, `title` TEXT NOT NULL, `subtitle` TEXT, `authors` TEXT NOT NULL, `narrators` TEXT NOT NULL, `series` TEXT, `sequence` TEXT, `year` TEXT, `description` TEXT, `language` TEXT, `identified` INTEGER NOT NULL, `confidence` TEXT NOT NULL, `form` TEXT, `durationSec` REAL NOT NULL, `fileCount` INTEGER NOT NULL, `hasCover` INTEGER NOT NULL, `coverRelPath` TEXT, `coverUri` TEXT, `notes` TEXT NOT NULL, `candidatesJson` TEXT NOT NULL, `lastSeenAt` INTEGER NOT NULL, `imagesJson` TEXT NOT NULL DEFAULT '[]', `addedAt` INTEGER NOT NULL DEFAULT 0, `fileDescription` TEXT, PRIMARY KEY(`bookKey`))")
        // Non-unique index, so many books may share one rootId. The validator expects it under
        // this exact name with one ascending column.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_books_rootId` ON `books` (`rootId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_books_location` ON `books` (`location`)")
        // The key is the pair (bookKey, relPath), so one book can hold many files but never the
        // same relPath twice. The `order` column is backquoted because ORDER is an SQL keyword;
        // any hand-written query touching it needs the same quoting.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `audio_files` (`bookKey` TEXT NOT NULL, `relPath` TEXT NOT NULL, `uri` TEXT NOT NULL, `order` INTEGER NOT NULL, `size` INTEGER NOT NULL, `durationSec` REAL NOT NULL, `startOffsetSec` REAL NOT NULL, `chaptersJson` TEXT NOT NULL, `title` TEXT, `mtime` INTEGER NOT NULL, `tagsJson` TEXT NOT NULL, `hasCover` INTEGER NOT NULL, `codec` TEXT, `bitrate` INTEGER, PRIMARY KEY(`bookKey`, `relPath`))")
        // Separate from the composite key, but it also starts with bookKey and lets lookups of all
        // files of one book use an index.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_audio_files_bookKey` ON `audio_files` (`bookKey`)")
        // One progress row per bookKey. speedAt and equalizerAt default to 0, so a row inserted
        // without them reads as having a zero timestamp; speed, lastPlayedAt and equalizer may be
        // NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `progress` (`bookKey` TEXT NOT NULL, `positionMs` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `speed` REAL, `finished` INTEGER NOT NULL, `lastPlayedAt` INTEGER, `speedAt` INTEGER NOT NULL DEFAULT 0, `equalizer` TEXT, `equalizerAt` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`bookKey`))")
        // Many stops per book, each with its own autoincrement id. settled is stored as INTEGER
        // and has no default, so every insert must supply it.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `stops` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `bookKey` TEXT NOT NULL, `positionMs` INTEGER NOT NULL, `chapterIndex` INTEGER NOT NULL, `at` INTEGER NOT NULL, `deviceId` TEXT NOT NULL, `settled` INTEGER NOT NULL)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_stops_bookKey` ON `stops` (`bookKey`)")
        // uid and deviceId default to the empty string and noteAt to 0. An insert that omits them
        // still satisfies NOT NULL. note may be NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `bookmarks` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `bookKey` TEXT NOT NULL, `positionMs` INTEGER NOT NULL, `note` TEXT, `at` INTEGER NOT NULL, `uid` TEXT NOT NULL DEFAULT '', `noteAt` INTEGER NOT NULL DEFAULT 0, `deviceId` TEXT NOT NULL DEFAULT '')")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_bookmarks_bookKey` ON `bookmarks` (`bookKey`)")
        // One confirmation per bookKey. The title, authors and narrators columns repeat the book
        // columns, but nothing here links them to books by foreign key.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `confirmations` (`bookKey` TEXT NOT NULL, `title` TEXT NOT NULL, `subtitle` TEXT, `authors` TEXT NOT NULL, `narrators` TEXT NOT NULL, `series` TEXT, `sequence` TEXT, `year` TEXT, `language` TEXT, `description` TEXT, `form` TEXT, `url` TEXT, `source` TEXT, `confirmedAt` INTEGER NOT NULL, `deviceId` TEXT NOT NULL, `imageUrl` TEXT, PRIMARY KEY(`bookKey`))")
        // One row per bookKey, holding readAt and the deviceId that set it. A second mark for the
        // same book collides on the primary key.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `read_marks` (`bookKey` TEXT NOT NULL, `readAt` INTEGER NOT NULL, `deviceId` TEXT NOT NULL, PRIMARY KEY(`bookKey`))")
        // Many covers per book, told apart by id. kind and path are required; source and imageUrl
        // are optional.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `covers` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `bookKey` TEXT NOT NULL, `kind` TEXT NOT NULL, `path` TEXT NOT NULL, `source` TEXT, `imageUrl` TEXT, `addedAt` INTEGER NOT NULL)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_covers_bookKey` ON `covers` (`bookKey`)")
        // At most one choice per book. ref is nullable, so a choice can name a kind without
        // pointing at a specific entry.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `cover_choices` (`bookKey` TEXT NOT NULL, `kind` TEXT NOT NULL, `ref` TEXT, PRIMARY KEY(`bookKey`))")
        // Same shape as covers: many entries per book under an autoincrement id, with text
        // required and source, language and pageUrl optional.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `descriptions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `bookKey` TEXT NOT NULL, `kind` TEXT NOT NULL, `text` TEXT NOT NULL, `source` TEXT, `language` TEXT, `pageUrl` TEXT, `addedAt` INTEGER NOT NULL)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_descriptions_bookKey` ON `descriptions` (`bookKey`)")
        // Mirrors cover_choices for descriptions: one row per bookKey, kind required, ref
        // nullable.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `description_choices` (`bookKey` TEXT NOT NULL, `kind` TEXT NOT NULL, `ref` TEXT, PRIMARY KEY(`bookKey`))")
        // Holds a single timestamp per book. The key on bookKey means a repeated attempt for the
        // same book must replace or update the row instead of adding one.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `description_attempts` (`bookKey` TEXT NOT NULL, `at` INTEGER NOT NULL, PRIMARY KEY(`bookKey`))")
        // Keyed on the pair (kind, id), so the same id text may appear once under each kind. id
        // here is TEXT, unlike the INTEGER ids of the autoincrement tables.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sync_tombstones` (`kind` TEXT NOT NULL, `id` TEXT NOT NULL, `at` INTEGER NOT NULL, PRIMARY KEY(`kind`, `id`))")
        // fileExportedAt and fileSeenAt default to 0, so a device row written with only deviceId,
        // name and seenAt is still valid.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sync_devices` (`deviceId` TEXT NOT NULL, `name` TEXT NOT NULL, `seenAt` INTEGER NOT NULL, `fileExportedAt` INTEGER NOT NULL DEFAULT 0, `fileSeenAt` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`deviceId`))")
        // Each oldKey maps to exactly one newKey. Several old keys may point to the same new key,
        // since newKey carries no unique index.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `key_map` (`oldKey` TEXT NOT NULL, `newKey` TEXT NOT NULL, PRIMARY KEY(`oldKey`))")
        // One timestamp per bookKey, separate from the progress table.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `received_progress` (`bookKey` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`bookKey`))")
        // average is nullable REAL while count is required INTEGER, so a row can record a count
        // with no average.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `ratings` (`bookKey` TEXT NOT NULL, `average` REAL, `count` INTEGER NOT NULL, `source` TEXT, `pageUrl` TEXT, `title` TEXT NOT NULL, `authors` TEXT NOT NULL, `at` INTEGER NOT NULL, `foundTitle` TEXT, PRIMARY KEY(`bookKey`))")
        // One stars value per book with its timestamp. No CHECK constraint is declared, so any
        // integer is accepted.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `own_ratings` (`bookKey` TEXT NOT NULL, `stars` INTEGER NOT NULL, `at` INTEGER NOT NULL, PRIMARY KEY(`bookKey`))")
        // Keyed on (deviceId, day), so each device keeps at most one ms total per day. Adding time
        // to an existing day needs an update, not a second insert.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `listening_days` (`deviceId` TEXT NOT NULL, `day` TEXT NOT NULL, `ms` INTEGER NOT NULL, PRIMARY KEY(`deviceId`, `day`))")
        // Notes get an integer id from AUTOINCREMENT and also carry a uid. bookTitle and
        // bookAuthors are stored in the note itself.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `book_notes` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `uid` TEXT NOT NULL, `bookKey` TEXT NOT NULL, `bookTitle` TEXT NOT NULL, `bookAuthors` TEXT NOT NULL, `title` TEXT NOT NULL, `text` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `changedAt` INTEGER NOT NULL, `deviceId` TEXT NOT NULL)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_book_notes_bookKey` ON `book_notes` (`bookKey`)")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_book_notes_uid` ON `book_notes` (`uid`)")
        // Single-row table where Room keeps the identity hash. It sits outside the entity tables,
        // so dropAllTables leaves it alone and the validator does not check it.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE with a fixed id keeps exactly one row, so recreating the tables
        // overwrites the stored hash instead of adding a second one.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '6ef5817bc5e936619ae3d5b25355b7cb')")
      }

      // Used when Room rebuilds the file destructively. Dropping a table drops its indices too, so
      // the indices need no DROP of their own. room_master_table is not dropped; createAllTables
      // rewrites its row afterwards.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `roots`")
        connection.execSQL("DROP TABLE IF EXISTS `books`")
        connection.execSQL("DROP TABLE IF EXISTS `audio_files`")
        connection.execSQL("DROP TABLE IF EXISTS `progress`")
        connection.execSQL("DROP TABLE IF EXISTS `stops`")
        connection.execSQL("DROP TABLE IF EXISTS `bookmarks`")
        connection.execSQL("DROP TABLE IF EXISTS `confirmations`")
        connection.execSQL("DROP TABLE IF EXISTS `read_marks`")
        connection.execSQL("DROP TABLE IF EXISTS `covers`")
        connection.execSQL("DROP TABLE IF EXISTS `cover_choices`")
        connection.execSQL("DROP TABLE IF EXISTS `descriptions`")
        connection.execSQL("DROP TABLE IF EXISTS `description_choices`")
        connection.execSQL("DROP TABLE IF EXISTS `description_attempts`")
        connection.execSQL("DROP TABLE IF EXISTS `sync_tombstones`")
        connection.execSQL("DROP TABLE IF EXISTS `sync_devices`")
        connection.execSQL("DROP TABLE IF EXISTS `key_map`")
        connection.execSQL("DROP TABLE IF EXISTS `received_progress`")
        connection.execSQL("DROP TABLE IF EXISTS `ratings`")
        connection.execSQL("DROP TABLE IF EXISTS `own_ratings`")
        connection.execSQL("DROP TABLE IF EXISTS `listening_days`")
        connection.execSQL("DROP TABLE IF EXISTS `book_notes`")
      }

      // Nothing extra runs after the tables are created. A new file therefore holds only the
      // column defaults and the master-table row.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Starts the invalidation tracker on each opened connection. Without it, writes through this
      // connection would not notify observers of the tracked tables.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // No cleanup or data fixes run after migrations. The file goes straight on to validation.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks each table in the order it was created and returns a failure at the first mismatch,
      // so later tables are not examined once one differs. Success is returned only after all
      // twenty-one tables match.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        // Column arguments are: name, declared type, not-null flag, position in the primary key (0
        // for none, 1 and up for key columns in order), default value text or null, and where the
        // definition came from.
        val _columnsRoots: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Key position 1 marks id as the first and only primary-key column. That matches "PRIMARY
        // KEY AUTOINCREMENT" in the CREATE statement.
        _columnsRoots.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRoots.put("treeUri", TableInfo.Column("treeUri", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRoots.put("displayName", TableInfo.Column("displayName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The false flag expects NULLs to be allowed, matching the bare INTEGER in the CREATE
        // text. Declaring the column NOT NULL in SQL alone would make this comparison fail.
        _columnsRoots.put("lastScanAt", TableInfo.Column("lastScanAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // An empty set means the table must have no foreign keys at all. Adding a REFERENCES
        // clause to the SQL without listing it here breaks validation.
        val _foreignKeysRoots: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // Empty, so any index found on roots counts as a mismatch.
        val _indicesRoots: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRoots: TableInfo = TableInfo("roots", _columnsRoots, _foreignKeysRoots, _indicesRoots)
        // Reads the table's actual columns, foreign keys and indices from the open file. A missing
        // table yields info with no columns, which fails the comparison below.
        val _existingRoots: TableInfo = read(connection, "roots")
        // TableInfo equality covers the name, columns, foreign keys and indices, so a difference
        // in any of them rejects the file.
        if (!_infoRoots.equals(_existingRoots)) {
          // The failure message shows the table, the entity class name, the expected layout and
          // the found layout. trimMargin strips everything up to each leading pipe so the text
          // lines up.
          return RoomOpenDelegate.ValidationResult(false, """
              |roots(galvinix.app.data.RootEntity).
              | Expected:
              |""".trimMargin() + _infoRoots + """
              |
              | Found:
              |""".trimMargin() + _existingRoots)
        }
        val _columnsBooks: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // bookKey is the sole primary-key column, at position 1.
        _columnsBooks.put("bookKey", TableInfo.Column("bookKey", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("rootId", TableInfo.Column("rootId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("location", TableInfo.Column("location", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("locationKind", TableInfo.Column("locationKind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("subtitle", TableInfo.Column("subtitle", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("authors", TableInfo.Column("authors", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("narrators", TableInfo.Column("narrators", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("series", TableInfo.Column("series", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("sequence", TableInfo.Column("sequence", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("year", TableInfo.Column("year", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("description", TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("language", TableInfo.Column("language", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("identified", TableInfo.Column("identified", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("confidence", TableInfo.Column("confidence", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("form", TableInfo.Column("form", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // REAL matches the SQL declaration. The declared type string, not the Kotlin property
        // type, is what gets compared.
        _columnsBooks.put("durationSec", TableInfo.Column("durationSec", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("fileCount", TableInfo.Column("fileCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("hasCover", TableInfo.Column("hasCover", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("coverRelPath", TableInfo.Column("coverRelPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("coverUri", TableInfo.Column("coverUri", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("notes", TableInfo.Column("notes", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("candidatesJson", TableInfo.Column("candidatesJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("lastSeenAt", TableInfo.Column("lastSeenAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The default is compared as the literal text '[]' with its quotes. Writing it as []
        // without quotes would not match the DEFAULT clause in the CREATE text.
        _columnsBooks.put("imagesJson", TableInfo.Column("imagesJson", "TEXT", true, 0, "'[]'", TableInfo.CREATED_FROM_ENTITY))
        // The default "0" has no quotes because the SQL default is the bare number 0.
        _columnsBooks.put("addedAt", TableInfo.Column("addedAt", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("fileDescription", TableInfo.Column("fileDescription", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysBooks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesBooks: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesBooks.add(TableInfo.Index("index_books_rootId", false, listOf("rootId"), listOf("ASC")))
        _indicesBooks.add(TableInfo.Index("index_books_location", false, listOf("location"), listOf("ASC")))
        val _infoBooks: TableInfo = TableInfo("books", _columnsBooks, _foreignKeysBooks, _indicesBooks)
        val _existingBooks: TableInfo = read(connection, "books")
        if (!_infoBooks.equals(_existingBooks)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |books(galvinix.app.data.BookEntity).
              | Expected:
              |""".trimMargin() + _infoBooks + """
              |
              | Found:
              |""".trimMargin() + _existingBooks)
        }
        // audio_files expects fourteen columns, two of them forming the key.
        val _columnsAudioFiles: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Position 1 puts bookKey first in the composite key.
        _columnsAudioFiles.put("bookKey", TableInfo.Column("bookKey", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        // Position 2 puts relPath second in the key, matching PRIMARY KEY(`bookKey`, `relPath`).
        // Swapping the positions would describe a different key.
        _columnsAudioFiles.put("relPath", TableInfo.Column("relPath", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAudioFiles.put("uri", TableInfo.Column("uri", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The map key and column name are the unquoted word order; the backquotes exist only in
        // the SQL text.
        _columnsAudioFiles.put("order", TableInfo.Column("order", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAudioFiles.put("size", TableInfo.Column("size", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAudioFiles.put("durationSec", TableInfo.Column("durationSec", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAudioFiles.put("startOffsetSec", TableInfo.Column("startOffsetSec", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAudioFiles.put("chaptersJson", TableInfo.Column("chaptersJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAudioFiles.put("title", TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAudioFiles.put("mtime", TableInfo.Column("mtime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAudioFiles.put("tagsJson", TableInfo.Column("tagsJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAudioFiles.put("hasCover", TableInfo.Column("hasCover", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAudioFiles.put("codec", TableInfo.Column("codec", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAudioFiles.put("bitrate", TableInfo.Column("bitrate", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAudioFiles: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAudioFiles: MutableSet<TableInfo.Index> = mutableSetOf()
        // The only expected index on audio_files. The composite key's own autoindex is not listed
        // here.
        _indicesAudioFiles.add(TableInfo.Index("index_audio_files_bookKey", false, listOf("bookKey"), listOf("ASC")))
        val _infoAudioFiles: TableInfo = TableInfo("audio_files", _columnsAudioFiles, _foreignKeysAudioFiles, _indicesAudioFiles)
        val _existingAudioFiles: TableInfo = read(connection, "audio_files")
        if (!_infoAudioFiles.equals(_existingAudioFiles)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |audio_files(galvinix.app.data.AudioFileEntity).
              | Expected:
              |""".trimMargin() + _infoAudioFiles + """
              |
              | Found:
              |""".trimMargin() + _existingAudioFiles)
        }
        // Nine progress columns are expected, with bookKey alone as key.
        val _columnsProgress: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsProgress.put("bookKey", TableInfo.Column("bookKey", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProgress.put("positionMs", TableInfo.Column("positionMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProgress.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProgress.put("speed", TableInfo.Column("speed", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProgress.put("finished", TableInfo.Column("finished", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProgress.put("lastPlayedAt", TableInfo.Column("lastPlayedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProgress.put("speedAt", TableInfo.Column("speedAt", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsProgress.put("equalizer", TableInfo.Column("equalizer", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // equalizerAt uses the same rule as speedAt: NOT NULL with default "0".
        _columnsProgress.put("equalizerAt", TableInfo.Column("equalizerAt", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysProgress: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesProgress: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoProgress: TableInfo = TableInfo("progress", _columnsProgress, _foreignKeysProgress, _indicesProgress)
        val _existingProgress: TableInfo = read(connection, "progress")
        if (!_infoProgress.equals(_existingProgress)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |progress(galvinix.app.data.ProgressEntity).
              | Expected:
              |""".trimMargin() + _infoProgress + """
              |
              | Found:
              |""".trimMargin() + _existingProgress)
        }
        // stops expects seven columns with id as the integer key.
        val _columnsStops: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsStops.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStops.put("bookKey", TableInfo.Column("bookKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStops.put("positionMs", TableInfo.Column("positionMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStops.put("chapterIndex", TableInfo.Column("chapterIndex", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStops.put("at", TableInfo.Column("at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStops.put("deviceId", TableInfo.Column("deviceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStops.put("settled", TableInfo.Column("settled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysStops: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesStops: MutableSet<TableInfo.Index> = mutableSetOf()
        // A stops row is expected to carry exactly this one bookKey index.
        _indicesStops.add(TableInfo.Index("index_stops_bookKey", false, listOf("bookKey"), listOf("ASC")))
        val _infoStops: TableInfo = TableInfo("stops", _columnsStops, _foreignKeysStops, _indicesStops)
        val _existingStops: TableInfo = read(connection, "stops")
        if (!_infoStops.equals(_existingStops)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |stops(galvinix.app.data.StopEntity).
              | Expected:
              |""".trimMargin() + _infoStops + """
              |
              | Found:
              |""".trimMargin() + _existingStops)
        }
        // bookmarks expects eight columns. Three of them carry defaults.
        val _columnsBookmarks: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsBookmarks.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBookmarks.put("bookKey", TableInfo.Column("bookKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBookmarks.put("positionMs", TableInfo.Column("positionMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBookmarks.put("note", TableInfo.Column("note", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBookmarks.put("at", TableInfo.Column("at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The default "''" is the quoted empty string, matching DEFAULT '' in the SQL.
        _columnsBookmarks.put("uid", TableInfo.Column("uid", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        // noteAt has a numeric default, written without quotes.
        _columnsBookmarks.put("noteAt", TableInfo.Column("noteAt", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        // deviceId has the same quoted empty-string default as uid.
        _columnsBookmarks.put("deviceId", TableInfo.Column("deviceId", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysBookmarks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesBookmarks: MutableSet<TableInfo.Index> = mutableSetOf()
        // bookmarks has one expected index, on bookKey.
        _indicesBookmarks.add(TableInfo.Index("index_bookmarks_bookKey", false, listOf("bookKey"), listOf("ASC")))
        val _infoBookmarks: TableInfo = TableInfo("bookmarks", _columnsBookmarks, _foreignKeysBookmarks, _indicesBookmarks)
        val _existingBookmarks: TableInfo = read(connection, "bookmarks")
        if (!_infoBookmarks.equals(_existingBookmarks)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |bookmarks(galvinix.app.data.BookmarkEntity).
              | Expected:
              |""".trimMargin() + _infoBookmarks + """
              |
              | Found:
              |""".trimMargin() + _existingBookmarks)
        }
        // confirmations expects sixteen columns, all without defaults, so every NOT NULL one must
        // be given on insert.
        val _columnsConfirmations: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsConfirmations.put("bookKey", TableInfo.Column("bookKey", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConfirmations.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConfirmations.put("subtitle", TableInfo.Column("subtitle", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConfirmations.put("authors", TableInfo.Column("authors", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConfirmations.put("narrators", TableInfo.Column("narrators", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConfirmations.put("series", TableInfo.Column("series", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConfirmations.put("sequence", TableInfo.Column("sequence", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConfirmations.put("year", TableInfo.Column("year", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConfirmations.put("language", TableInfo.Column("language", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConfirmations.put("description", TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConfirmations.put("form", TableInfo.Column("form", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConfirmations.put("url", TableInfo.Column("url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConfirmations.put("source", TableInfo.Column("source", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // confirmedAt is a required INTEGER timestamp.
        _columnsConfirmations.put("confirmedAt", TableInfo.Column("confirmedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConfirmations.put("deviceId", TableInfo.Column("deviceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // imageUrl is the last column and nullable.
        _columnsConfirmations.put("imageUrl", TableInfo.Column("imageUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysConfirmations: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesConfirmations: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoConfirmations: TableInfo = TableInfo("confirmations", _columnsConfirmations, _foreignKeysConfirmations, _indicesConfirmations)
        val _existingConfirmations: TableInfo = read(connection, "confirmations")
        if (!_infoConfirmations.equals(_existingConfirmations)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |confirmations(galvinix.app.data.ConfirmationEntity).
              | Expected:
              |""".trimMargin() + _infoConfirmations + """
              |
              | Found:
              |""".trimMargin() + _existingConfirmations)
        }
        // read_marks expects three columns, keyed by bookKey alone.
        val _columnsReadMarks: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsReadMarks.put("bookKey", TableInfo.Column("bookKey", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReadMarks.put("readAt", TableInfo.Column("readAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReadMarks.put("deviceId", TableInfo.Column("deviceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysReadMarks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesReadMarks: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoReadMarks: TableInfo = TableInfo("read_marks", _columnsReadMarks, _foreignKeysReadMarks, _indicesReadMarks)
        val _existingReadMarks: TableInfo = read(connection, "read_marks")
        if (!_infoReadMarks.equals(_existingReadMarks)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |read_marks(galvinix.app.data.ReadMarkEntity).
              | Expected:
              |""".trimMargin() + _infoReadMarks + """
              |
              | Found:
              |""".trimMargin() + _existingReadMarks)
        }
        // covers expects seven columns; addedAt here has no default, unlike books.addedAt.
        val _columnsCovers: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCovers.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCovers.put("bookKey", TableInfo.Column("bookKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCovers.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCovers.put("path", TableInfo.Column("path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCovers.put("source", TableInfo.Column("source", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCovers.put("imageUrl", TableInfo.Column("imageUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCovers.put("addedAt", TableInfo.Column("addedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCovers: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCovers: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesCovers.add(TableInfo.Index("index_covers_bookKey", false, listOf("bookKey"), listOf("ASC")))
        val _infoCovers: TableInfo = TableInfo("covers", _columnsCovers, _foreignKeysCovers, _indicesCovers)
        val _existingCovers: TableInfo = read(connection, "covers")
        if (!_infoCovers.equals(_existingCovers)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |covers(galvinix.app.data.CoverEntity).
              | Expected:
              |""".trimMargin() + _infoCovers + """
              |
              | Found:
              |""".trimMargin() + _existingCovers)
        }
        // cover_choices expects three columns with bookKey as key.
        val _columnsCoverChoices: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCoverChoices.put("bookKey", TableInfo.Column("bookKey", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCoverChoices.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // ref is nullable, matching the bare TEXT declaration.
        _columnsCoverChoices.put("ref", TableInfo.Column("ref", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCoverChoices: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCoverChoices: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCoverChoices: TableInfo = TableInfo("cover_choices", _columnsCoverChoices, _foreignKeysCoverChoices, _indicesCoverChoices)
        val _existingCoverChoices: TableInfo = read(connection, "cover_choices")
        if (!_infoCoverChoices.equals(_existingCoverChoices)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |cover_choices(galvinix.app.data.CoverChoiceEntity).
              | Expected:
              |""".trimMargin() + _infoCoverChoices + """
              |
              | Found:
              |""".trimMargin() + _existingCoverChoices)
        }
        // descriptions expects eight columns with an integer key.
        val _columnsDescriptions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDescriptions.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDescriptions.put("bookKey", TableInfo.Column("bookKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDescriptions.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // text is required, so a description entry cannot be stored without its text.
        _columnsDescriptions.put("text", TableInfo.Column("text", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDescriptions.put("source", TableInfo.Column("source", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDescriptions.put("language", TableInfo.Column("language", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDescriptions.put("pageUrl", TableInfo.Column("pageUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDescriptions.put("addedAt", TableInfo.Column("addedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDescriptions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDescriptions: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesDescriptions.add(TableInfo.Index("index_descriptions_bookKey", false, listOf("bookKey"), listOf("ASC")))
        val _infoDescriptions: TableInfo = TableInfo("descriptions", _columnsDescriptions, _foreignKeysDescriptions, _indicesDescriptions)
        val _existingDescriptions: TableInfo = read(connection, "descriptions")
        if (!_infoDescriptions.equals(_existingDescriptions)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |descriptions(galvinix.app.data.DescriptionEntity).
              | Expected:
              |""".trimMargin() + _infoDescriptions + """
              |
              | Found:
              |""".trimMargin() + _existingDescriptions)
        }
        // description_choices has the same three-column shape as cover_choices.
        val _columnsDescriptionChoices: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDescriptionChoices.put("bookKey", TableInfo.Column("bookKey", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDescriptionChoices.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDescriptionChoices.put("ref", TableInfo.Column("ref", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDescriptionChoices: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDescriptionChoices: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoDescriptionChoices: TableInfo = TableInfo("description_choices", _columnsDescriptionChoices, _foreignKeysDescriptionChoices, _indicesDescriptionChoices)
        val _existingDescriptionChoices: TableInfo = read(connection, "description_choices")
        if (!_infoDescriptionChoices.equals(_existingDescriptionChoices)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |description_choices(galvinix.app.data.DescriptionChoiceEntity).
              | Expected:
              |""".trimMargin() + _infoDescriptionChoices + """
              |
              | Found:
              |""".trimMargin() + _existingDescriptionChoices)
        }
        // description_attempts expects just bookKey and at.
        val _columnsDescriptionAttempts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDescriptionAttempts.put("bookKey", TableInfo.Column("bookKey", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDescriptionAttempts.put("at", TableInfo.Column("at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDescriptionAttempts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDescriptionAttempts: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoDescriptionAttempts: TableInfo = TableInfo("description_attempts", _columnsDescriptionAttempts, _foreignKeysDescriptionAttempts, _indicesDescriptionAttempts)
        val _existingDescriptionAttempts: TableInfo = read(connection, "description_attempts")
        if (!_infoDescriptionAttempts.equals(_existingDescriptionAttempts)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |description_attempts(galvinix.app.data.DescriptionAttemptEntity).
              | Expected:
              |""".trimMargin() + _infoDescriptionAttempts + """
              |
              | Found:
              |""".trimMargin() + _existingDescriptionAttempts)
        }
        // sync_tombstones expects a two-column key.
        val _columnsSyncTombstones: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // kind takes position 1 in the key.
        _columnsSyncTombstones.put("kind", TableInfo.Column("kind", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        // id takes position 2 in the key and is declared TEXT, so tombstone ids are compared as
        // strings.
        _columnsSyncTombstones.put("id", TableInfo.Column("id", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncTombstones.put("at", TableInfo.Column("at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSyncTombstones: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSyncTombstones: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSyncTombstones: TableInfo = TableInfo("sync_tombstones", _columnsSyncTombstones, _foreignKeysSyncTombstones, _indicesSyncTombstones)
        val _existingSyncTombstones: TableInfo = read(connection, "sync_tombstones")
        if (!_infoSyncTombstones.equals(_existingSyncTombstones)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |sync_tombstones(galvinix.app.data.SyncTombstoneEntity).
              | Expected:
              |""".trimMargin() + _infoSyncTombstones + """
              |
              | Found:
              |""".trimMargin() + _existingSyncTombstones)
        }
        // sync_devices expects five columns, two with numeric defaults.
        val _columnsSyncDevices: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSyncDevices.put("deviceId", TableInfo.Column("deviceId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncDevices.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncDevices.put("seenAt", TableInfo.Column("seenAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncDevices.put("fileExportedAt", TableInfo.Column("fileExportedAt", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        // fileSeenAt has the same "0" default as fileExportedAt.
        _columnsSyncDevices.put("fileSeenAt", TableInfo.Column("fileSeenAt", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSyncDevices: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSyncDevices: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSyncDevices: TableInfo = TableInfo("sync_devices", _columnsSyncDevices, _foreignKeysSyncDevices, _indicesSyncDevices)
        val _existingSyncDevices: TableInfo = read(connection, "sync_devices")
        if (!_infoSyncDevices.equals(_existingSyncDevices)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |sync_devices(galvinix.app.data.SyncDeviceEntity).
              | Expected:
              |""".trimMargin() + _infoSyncDevices + """
              |
              | Found:
              |""".trimMargin() + _existingSyncDevices)
        }
        // key_map expects two required text columns, keyed by oldKey.
        val _columnsKeyMap: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsKeyMap.put("oldKey", TableInfo.Column("oldKey", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsKeyMap.put("newKey", TableInfo.Column("newKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysKeyMap: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesKeyMap: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoKeyMap: TableInfo = TableInfo("key_map", _columnsKeyMap, _foreignKeysKeyMap, _indicesKeyMap)
        val _existingKeyMap: TableInfo = read(connection, "key_map")
        if (!_infoKeyMap.equals(_existingKeyMap)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |key_map(galvinix.app.data.KeyMapEntity).
              | Expected:
              |""".trimMargin() + _infoKeyMap + """
              |
              | Found:
              |""".trimMargin() + _existingKeyMap)
        }
        // received_progress expects bookKey and a required updatedAt.
        val _columnsReceivedProgress: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsReceivedProgress.put("bookKey", TableInfo.Column("bookKey", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceivedProgress.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysReceivedProgress: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesReceivedProgress: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoReceivedProgress: TableInfo = TableInfo("received_progress", _columnsReceivedProgress, _foreignKeysReceivedProgress, _indicesReceivedProgress)
        val _existingReceivedProgress: TableInfo = read(connection, "received_progress")
        if (!_infoReceivedProgress.equals(_existingReceivedProgress)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |received_progress(galvinix.app.data.ReceivedProgressEntity).
              | Expected:
              |""".trimMargin() + _infoReceivedProgress + """
              |
              | Found:
              |""".trimMargin() + _existingReceivedProgress)
        }
        // ratings expects nine columns. Only average, source, pageUrl and foundTitle may be NULL.
        val _columnsRatings: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRatings.put("bookKey", TableInfo.Column("bookKey", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        // average is nullable REAL, so a rating row need not carry an average.
        _columnsRatings.put("average", TableInfo.Column("average", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRatings.put("count", TableInfo.Column("count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRatings.put("source", TableInfo.Column("source", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRatings.put("pageUrl", TableInfo.Column("pageUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRatings.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRatings.put("authors", TableInfo.Column("authors", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRatings.put("at", TableInfo.Column("at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRatings.put("foundTitle", TableInfo.Column("foundTitle", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRatings: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRatings: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRatings: TableInfo = TableInfo("ratings", _columnsRatings, _foreignKeysRatings, _indicesRatings)
        val _existingRatings: TableInfo = read(connection, "ratings")
        if (!_infoRatings.equals(_existingRatings)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |ratings(galvinix.app.data.RatingEntity).
              | Expected:
              |""".trimMargin() + _infoRatings + """
              |
              | Found:
              |""".trimMargin() + _existingRatings)
        }
        // own_ratings expects three required columns keyed by bookKey.
        val _columnsOwnRatings: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsOwnRatings.put("bookKey", TableInfo.Column("bookKey", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOwnRatings.put("stars", TableInfo.Column("stars", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOwnRatings.put("at", TableInfo.Column("at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysOwnRatings: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesOwnRatings: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoOwnRatings: TableInfo = TableInfo("own_ratings", _columnsOwnRatings, _foreignKeysOwnRatings, _indicesOwnRatings)
        val _existingOwnRatings: TableInfo = read(connection, "own_ratings")
        if (!_infoOwnRatings.equals(_existingOwnRatings)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |own_ratings(galvinix.app.data.OwnRatingEntity).
              | Expected:
              |""".trimMargin() + _infoOwnRatings + """
              |
              | Found:
              |""".trimMargin() + _existingOwnRatings)
        }
        // listening_days expects a composite key over deviceId and day.
        val _columnsListeningDays: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // deviceId takes position 1 in the key.
        _columnsListeningDays.put("deviceId", TableInfo.Column("deviceId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        // day takes position 2 in the key, and day is stored as TEXT rather than a number.
        _columnsListeningDays.put("day", TableInfo.Column("day", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsListeningDays.put("ms", TableInfo.Column("ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysListeningDays: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesListeningDays: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoListeningDays: TableInfo = TableInfo("listening_days", _columnsListeningDays, _foreignKeysListeningDays, _indicesListeningDays)
        val _existingListeningDays: TableInfo = read(connection, "listening_days")
        if (!_infoListeningDays.equals(_existingListeningDays)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |listening_days(galvinix.app.data.ListeningEntity).
              | Expected:
              |""".trimMargin() + _infoListeningDays + """
              |
              | Found:
              |""".trimMargin() + _existingListeningDays)
        }
        // book_notes expects ten required columns, none with defaults.
        val _columnsBookNotes: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsBookNotes.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBookNotes.put("uid", TableInfo.Column("uid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBookNotes.put("bookKey", TableInfo.Column("bookKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBookNotes.put("bookTitle", TableInfo.Column("bookTitle", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBookNotes.put("bookAuthors", TableInfo.Column("bookAuthors", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBookNotes.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBookNotes.put("text", TableInfo.Column("text", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBookNotes.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBookNotes.put("changedAt", TableInfo.Column("changedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBookNotes.put("deviceId", TableInfo.Column("deviceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysBookNotes: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesBookNotes: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesBookNotes.add(TableInfo.Index("index_book_notes_bookKey", false, listOf("bookKey"), listOf("ASC")))
        _indicesBookNotes.add(TableInfo.Index("index_book_notes_uid", true, listOf("uid"), listOf("ASC")))
        val _infoBookNotes: TableInfo = TableInfo("book_notes", _columnsBookNotes, _foreignKeysBookNotes, _indicesBookNotes)
        val _existingBookNotes: TableInfo = read(connection, "book_notes")
        if (!_infoBookNotes.equals(_existingBookNotes)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |book_notes(galvinix.app.data.BookNoteEntity).
              | Expected:
              |""".trimMargin() + _infoBookNotes + """
              |
              | Found:
              |""".trimMargin() + _existingBookNotes)
        }
        // Reached only when every table compared equal. A null message means there is nothing to
        // report.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Lists the tables whose writes notify observers. Passing this database lets the tracker use its
   * connections.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    // No FTS shadow tables are mapped.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    // No views are declared, so no view depends on any table.
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // These twenty-one names match the tables created and dropped above. A table left out here
    // would still be written to, but observers would not be notified of its changes.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "roots", "books", "audio_files",
        "progress", "stops", "bookmarks", "confirmations", "read_marks", "covers", "cover_choices",
        "descriptions", "description_choices", "description_attempts", "sync_tombstones",
        "sync_devices", "key_map", "received_progress", "ratings", "own_ratings", "listening_days",
        "book_notes")
  }

  /**
   * Tells Room which converter classes the DAO needs, so it can check that they were supplied when
   * the database was built.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // The list comes from LibraryDao_Impl itself, keyed by the DAO interface.
    _typeConvertersMap.put(LibraryDao::class, LibraryDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Returns an empty set, so no auto-migration spec classes need to be provided.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * The list stays empty whatever specs are passed, so moving between versions relies on
   * migrations added elsewhere or on a destructive rebuild.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each call returns the same lazily built DAO. The first call creates it.
   */
  public override fun library(): LibraryDao = _libraryDao.value
}
