/*
 * Exercises DesktopDatabase on disk. In the first test, progress saved twice for one book must
 * survive a close and reopen. In the second, a version 8 schema holding one bookmark row is
 * written by hand through the bundled SQLite driver. Opening it with DesktopDatabase migrates it
 * to 16, after which the row reads back with the new columns filled and a listening-days row can
 * be written. Each connection is closed before the next one opens the same file.
 */
package galvinix.desktop.data

import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import androidx.sqlite.execSQL
import galvinix.app.data.LibraryRepository
import galvinix.app.data.ProgressEntity
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class DesktopDatabaseTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `storage check - progress saved twice comes back after a reopen`() = runBlocking {
        // The data subfolder does not exist yet, so opening has to create it.
        val file = dir.resolve("data/library.db")
        DesktopDatabase.open(file).let { db ->
            val repo = LibraryRepository(db.library())
            repo.saveProgress(ProgressEntity("k", 1_000, 1, null, false, null))
            // The second save of the same book takes the upsert's update path.
            repo.saveProgress(ProgressEntity("k", 61_000, 2, 1.5f, false, 1L))
            db.close()
        }
        // The reread goes through a fresh open, so it comes from the file rather than from the
        // first connection.
        val read = DesktopDatabase.open(file).let { db -> LibraryRepository(db.library()).progressOnce("k").also { db.close() } }
        assertEquals(ProgressEntity("k", 61_000, 2, 1.5f, false, 1L), read)
    }

    @Test
    fun `a version 8 file migrates to 16 and keeps its rows`() = runBlocking {
        val file = dir.resolve("old.db")
        BundledSQLiteDriver().open(file.toString()).let { c ->
            // The version 8 schema: today's tables less what migrations 8 to 16 add.
            listOf(
                "CREATE TABLE `roots` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `treeUri` TEXT NOT NULL, `displayName` TEXT NOT NULL, `lastScanAt` INTEGER)",
                "CREATE TABLE `books` (`bookKey` TEXT NOT NULL, `rootId` INTEGER NOT NULL, `location` TEXT NOT NULL, `locationKind` TEXT NOT NULL, `title` TEXT NOT NULL, `subtitle` TEXT, `authors` TEXT NOT NULL, `narrators` TEXT NOT NULL, `series` TEXT, `sequence` TEXT, `year` TEXT, `description` TEXT, `language` TEXT, `identified` INTEGER NOT NULL, `confidence` TEXT NOT NULL, `form` TEXT, `durationSec` REAL NOT NULL, `fileCount` INTEGER NOT NULL, `hasCover` INTEGER NOT NULL, `coverRelPath` TEXT, `coverUri` TEXT, `notes` TEXT NOT NULL, `candidatesJson` TEXT NOT NULL, `lastSeenAt` INTEGER NOT NULL, `imagesJson` TEXT NOT NULL DEFAULT '[]', `addedAt` INTEGER NOT NULL DEFAULT 0, `fileDescription` TEXT, PRIMARY KEY(`bookKey`))",
                "CREATE INDEX `index_books_rootId` ON `books` (`rootId`)",
                "CREATE INDEX `index_books_location` ON `books` (`location`)",
                "CREATE TABLE `audio_files` (`bookKey` TEXT NOT NULL, `relPath` TEXT NOT NULL, `uri` TEXT NOT NULL, `order` INTEGER NOT NULL, `size` INTEGER NOT NULL, `durationSec` REAL NOT NULL, `startOffsetSec` REAL NOT NULL, `chaptersJson` TEXT NOT NULL, `title` TEXT, `mtime` INTEGER NOT NULL, `tagsJson` TEXT NOT NULL, `hasCover` INTEGER NOT NULL, `codec` TEXT, `bitrate` INTEGER, PRIMARY KEY(`bookKey`, `relPath`))",
                "CREATE INDEX `index_audio_files_bookKey` ON `audio_files` (`bookKey`)",
                "CREATE TABLE `progress` (`bookKey` TEXT NOT NULL, `positionMs` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `speed` REAL, `finished` INTEGER NOT NULL, `lastPlayedAt` INTEGER, `speedAt` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`bookKey`))",
                "CREATE TABLE `stops` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `bookKey` TEXT NOT NULL, `positionMs` INTEGER NOT NULL, `chapterIndex` INTEGER NOT NULL, `at` INTEGER NOT NULL, `deviceId` TEXT NOT NULL, `settled` INTEGER NOT NULL)",
                "CREATE INDEX `index_stops_bookKey` ON `stops` (`bookKey`)",
                "CREATE TABLE `bookmarks` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `bookKey` TEXT NOT NULL, `positionMs` INTEGER NOT NULL, `note` TEXT, `at` INTEGER NOT NULL, `uid` TEXT NOT NULL DEFAULT '')",
                "CREATE INDEX `index_bookmarks_bookKey` ON `bookmarks` (`bookKey`)",
                "CREATE TABLE `confirmations` (`bookKey` TEXT NOT NULL, `title` TEXT NOT NULL, `subtitle` TEXT, `authors` TEXT NOT NULL, `narrators` TEXT NOT NULL, `series` TEXT, `sequence` TEXT, `year` TEXT, `language` TEXT, `description` TEXT, `form` TEXT, `url` TEXT, `source` TEXT, `confirmedAt` INTEGER NOT NULL, `deviceId` TEXT NOT NULL, `imageUrl` TEXT, PRIMARY KEY(`bookKey`))",
                "CREATE TABLE `read_marks` (`bookKey` TEXT NOT NULL, `readAt` INTEGER NOT NULL, `deviceId` TEXT NOT NULL, PRIMARY KEY(`bookKey`))",
                "CREATE TABLE `covers` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `bookKey` TEXT NOT NULL, `kind` TEXT NOT NULL, `path` TEXT NOT NULL, `source` TEXT, `imageUrl` TEXT, `addedAt` INTEGER NOT NULL)",
                "CREATE INDEX `index_covers_bookKey` ON `covers` (`bookKey`)",
                "CREATE TABLE `cover_choices` (`bookKey` TEXT NOT NULL, `kind` TEXT NOT NULL, `ref` TEXT, PRIMARY KEY(`bookKey`))",
                "CREATE TABLE `descriptions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `bookKey` TEXT NOT NULL, `kind` TEXT NOT NULL, `text` TEXT NOT NULL, `source` TEXT, `language` TEXT, `pageUrl` TEXT, `addedAt` INTEGER NOT NULL)",
                "CREATE INDEX `index_descriptions_bookKey` ON `descriptions` (`bookKey`)",
                "CREATE TABLE `description_choices` (`bookKey` TEXT NOT NULL, `kind` TEXT NOT NULL, `ref` TEXT, PRIMARY KEY(`bookKey`))",
                "CREATE TABLE `description_attempts` (`bookKey` TEXT NOT NULL, `at` INTEGER NOT NULL, PRIMARY KEY(`bookKey`))",
                "CREATE TABLE `sync_tombstones` (`kind` TEXT NOT NULL, `id` TEXT NOT NULL, `at` INTEGER NOT NULL, PRIMARY KEY(`kind`, `id`))",
                "CREATE TABLE `sync_devices` (`deviceId` TEXT NOT NULL, `name` TEXT NOT NULL, `seenAt` INTEGER NOT NULL, `fileExportedAt` INTEGER NOT NULL DEFAULT 0, `fileSeenAt` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`deviceId`))",
                "CREATE TABLE `key_map` (`oldKey` TEXT NOT NULL, `newKey` TEXT NOT NULL, PRIMARY KEY(`oldKey`))",
                "INSERT INTO bookmarks (bookKey, positionMs, note, at, uid) VALUES ('k', 5000, 'here', 7, 'u1')",
                "PRAGMA user_version = 8",
            ).forEach(c::execSQL)
            // Closing releases the file before Room opens it.
            c.close()
        }
        val db = DesktopDatabase.open(file)
        val repo = LibraryRepository(db.library())
        // Reading opens the file: the migrations run and Room validates every table against 16.
        val mark = repo.bookmarksOnce("k").single()
        // The version 8 row reads back with noteAt 0 and an empty deviceId, the values the
        // migrations give rows that existed before those columns.
        assertEquals(listOf(0L, ""), listOf(mark.noteAt, mark.deviceId))
        // listening_days is not in the version 8 schema, so a counted row shows that a migration
        // created it.
        repo.addListening(java.time.LocalDate.of(2024, 6, 10), 1_000)
        assertEquals(1L, db.count("SELECT COUNT(*) FROM listening_days"))
        db.close()
    }
}
