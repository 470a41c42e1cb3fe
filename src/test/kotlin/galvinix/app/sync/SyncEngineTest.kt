/*
 * Tests SyncEngine between devices that share one folder. Each Device has its own database,
 * repository and an engine with id "id-<name>". Each sync writes that device's file to the folder,
 * merges the other devices' files, and returns a report. The tests cover how progress, bookmarks
 * and listening time move between devices, deleted bookmarks, damaged, newer and future-dated
 * files, an unreachable folder, moving marks from an old book key to a new one, and refusing a
 * sync folder that lies inside a library.
 */
package galvinix.app.sync

import galvinix.app.data.AudioFileEntity
import galvinix.app.data.BookEntity
import galvinix.app.data.BookWithFiles
import galvinix.app.data.BookmarkEntity
import galvinix.app.data.LibraryRepository
import galvinix.app.data.ListeningEntity
import galvinix.app.data.ProgressEntity
import galvinix.desktop.data.DesktopDatabase
import galvinix.desktop.data.DesktopSyncDb
import java.nio.file.Files
import java.nio.file.Path
import java.time.LocalDate
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class SyncEngineTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Lazy, since JUnit fills dir only after construction.
     */
    private val shared by lazy { Files.createDirectories(dir.resolve("shared")) }
    private val folder by lazy { DirectoryStore(shared.toFile()) }
    /**
     * Every database a Device opens is closed after the test.
     */
    private val opened = ArrayList<DesktopDatabase>()

    @AfterTest
    fun close() = opened.forEach { it.close() }

    /** One device: its own database and engine, syncing through the shared folder. */
    private inner class Device(val name: String) {
        val db = DesktopDatabase.open(dir.resolve("$name/library.db")).also { opened += it }
        val repo = LibraryRepository(db.library())
        val engine = SyncEngine(SyncRepository(DesktopSyncDb(db)), "id-$name", name)
    }

    /**
     * All timestamps equal at, and the speed is 1.5.
     */
    private fun progress(positionMs: Long, at: Long) = ProgressEntity("book", positionMs, at, 1.5f, false, at, speedAt = at)

    @Test
    fun `progress, a bookmark and listening time made on one device arrive on the other`() = runBlocking {
        val a = Device("a")
        val b = Device("b")
        a.repo.saveProgress(progress(61_000, 100))
        a.repo.addBookmark(BookmarkEntity(bookKey = "book", positionMs = 5_000, note = "here", at = 90))
        a.repo.addListening(LocalDate.of(2024, 6, 10), 60_000)
        // On its first sync, a finds no other device.
        assertEquals(emptyList(), a.engine.sync(folder).devices)

        val report = b.engine.sync(folder)
        // b finds a, named by its device name.
        assertEquals(listOf("a"), report.devices)
        assertEquals(listOf("book"), report.progressChanged)
        assertEquals(61_000, b.repo.progressOnce("book")!!.positionMs)
        assertEquals(listOf("here"), b.repo.bookmarksOnce("book").map { it.note })
        // Listening time from a arrives under a's id "id-a".
        assertEquals(listOf(ListeningEntity("id-a", "2024-06-10", 60_000)), b.repo.listeningOnce())

        // The newer position comes back; a second merge of the same bookmark adds no copy.
        b.repo.saveProgress(progress(90_000, 200))
        // b's position (at 200) is newer than a's (at 100), so it wins on a.
        b.engine.sync(folder)
        assertEquals(listOf("book"), a.engine.sync(folder).progressChanged)
        assertEquals(90_000, a.repo.progressOnce("book")!!.positionMs)
        // The bookmark comes back from b but is not duplicated.
        assertEquals(1, a.repo.bookmarksOnce("book").size)
        // a's own listening row keeps the empty device id.
        assertEquals(listOf(ListeningEntity("", "2024-06-10", 60_000)), a.repo.listeningOnce())
        // After syncing, what synced holds equals what print returns for the folder.
        assertEquals(a.engine.print(folder), a.engine.synced)
    }

    @Test
    fun `a deleted bookmark stays deleted`() = runBlocking {
        val a = Device("a")
        val b = Device("b")
        a.repo.addBookmark(BookmarkEntity(bookKey = "book", positionMs = 5_000, at = 90))
        a.engine.sync(folder)
        b.engine.sync(folder)
        // The bookmark is deleted at time 1_000.
        b.repo.deleteBookmark(b.repo.bookmarksOnce("book").single().id, 1_000)
        // a's file still holds the bookmark: the tombstone keeps it out.
        b.engine.sync(folder)
        assertEquals(emptyList(), b.repo.bookmarksOnce("book"))
        // a's sync makes one change: removing its copy.
        assertEquals(1, a.engine.sync(folder).changed)
        assertEquals(emptyList(), a.repo.bookmarksOnce("book"))
    }

    @Test
    fun `damaged and newer files and a clock ahead are reported, an unreachable folder too`() = runBlocking {
        val a = Device("a")
        // Not JSON, so reported as damaged.
        Files.writeString(shared.resolve("galvinix-x.json"), "{not json")
        // Format 99 is reported as newer.
        Files.writeString(shared.resolve("galvinix-y.json"), """{"format": 99, "deviceId": "y", "progress": "other"}""")
        // exportedAt lies far in the future, so Z is reported under clockAhead by its device name.
        Files.writeString(shared.resolve("galvinix-z.json"), """{"deviceId": "z", "deviceName": "Z", "exportedAt": ${Long.MAX_VALUE / 2}}""")
        // A subfolder and a file without the device-file name appear in no list.
        Files.createDirectories(shared.resolve("backups"))
        Files.writeString(shared.resolve("readme.txt"), "not a device file")

        val report = a.engine.sync(folder)
        assertEquals(listOf("galvinix-x.json"), report.damaged)
        assertEquals(listOf("galvinix-y.json"), report.newer)
        assertEquals(listOf("Z"), report.devices)
        assertEquals(listOf("Z"), report.clockAhead)
        // Bad files alone do not make the sync an error.
        assertNull(report.error)
        // a still writes its own file, named after its id.
        assertTrue(Files.isRegularFile(shared.resolve("galvinix-id-a.json")))

        val gone = DirectoryStore(dir.resolve("gone").toFile())
        // A folder that does not exist gives a FOLDER error, and print returns null.
        assertEquals(SyncReport.Error.FOLDER, a.engine.sync(gone).error)
        assertNull(a.engine.print(gone))
    }

    @Test
    fun `a new book key takes over the marks of the old key its files had`() = runBlocking {
        val a = Device("a")
        // Both keys get the same URI, size and mtime, so the new key's file matches the old key's
        // file.
        fun file(key: String) = AudioFileEntity(key, "1.mp3", "file:/lib/1.mp3", 0, 1, 50.0, 0.0, mtime = 1)
        val root = a.repo.addRoot("file:/lib", "lib")
        a.repo.upsertScan(root, listOf(BookWithFiles(BookEntity("old", 0, "old", "folder", "Old", durationSec = 50.0), listOf(file("old")))))
        a.repo.saveProgress(ProgressEntity("old", 5_000, 10, null, false, 10))
        a.repo.addBookmark(BookmarkEntity(bookKey = "old", positionMs = 1, at = 1))

        // The new key takes over the progress and bookmark, and the old key's progress is removed.
        a.engine.adoptOldKeys(mapOf("new" to listOf(file("new"))))
        assertEquals(5_000, a.repo.progressOnce("new")!!.positionMs)
        assertNull(a.repo.progressOnce("old"))
        assertEquals(1, a.repo.bookmarksOnce("new").size)
        // Nothing matches a second time.
        a.engine.adoptOldKeys(mapOf("new" to listOf(file("new"))))
        // The second adopt finds nothing and changes nothing.
        assertEquals(5_000, a.repo.progressOnce("new")!!.positionMs)
    }

    @Test
    fun `a folder inside a library folder is refused`() {
        val libraries = listOf("file:///music/books")
        // The library folder itself counts as inside.
        assertTrue(SyncFolderGuard.insideLibrary("file:///music/books", libraries))
        assertTrue(SyncFolderGuard.insideLibrary("file:///music/books/sync", libraries))
        // "books2" only shares a prefix, so it is not inside "books".
        assertFalse(SyncFolderGuard.insideLibrary("file:///music/books2", libraries))
        // A library at the root contains every folder.
        assertTrue(SyncFolderGuard.insideLibrary("file:///sync", listOf("file:///")))
    }
}
