package galvinix.app.data

import galvinix.desktop.data.DesktopDatabase
import java.nio.file.Path
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.io.TempDir

class LibraryRepositoryTest {
    @TempDir
    lateinit var dir: Path

    private val db by lazy { DesktopDatabase.open(dir.resolve("library.db")) }
    private var changes = 0
    private val repo by lazy { LibraryRepository(db.library(), bookmarksChanged = { changes++ }) }

    @AfterTest
    fun close() = db.close()

    private fun book(key: String, vararg files: String) = BookWithFiles(
        BookEntity(key, 0, key, "folder", key.uppercase(), durationSec = 100.0),
        files.mapIndexed { i, f -> AudioFileEntity(key, f, "file:/$f", i, 1, 50.0, 50.0 * i, mtime = 1) },
    )

    @Test
    fun `a scan replaces a book's files, keeps its added time and drops the books it no longer saw`() = runBlocking {
        val root = repo.addRoot("file:/lib", "lib")
        assertEquals(root, repo.addRoot("file:/lib", "again"))
        repo.upsertScan(root, listOf(book("a", "1.mp3", "2.mp3"), book("b", "x.mp3")))
        val added = repo.bookOnce("a")!!.book.addedAt
        delay(5) // the next scan must be later than the first
        repo.upsertScan(root, listOf(book("a", "3.mp3")))
        val a = repo.bookOnce("a")!!
        assertEquals(listOf("3.mp3"), a.files.map { it.relPath })
        assertEquals(added, a.book.addedAt)
        assertNull(repo.bookOnce("b"))
        assertEquals(listOf("a"), repo.books().first().map { it.bookKey })
        assertEquals(a.book.lastSeenAt, repo.root(root)!!.lastScanAt)
        assertEquals(emptyList(), repo.removeRoot(root))
        assertEquals(emptyList(), repo.booksWithFilesOnce())
    }

    @Test
    fun `a flow emits again after a write`() = runBlocking {
        val seen = Channel<List<ReadMarkEntity>>(Channel.UNLIMITED)
        val job = launch(Dispatchers.IO) { repo.readMarks().collect { seen.send(it) } }
        withTimeout(10_000) {
            assertEquals(emptyList(), seen.receive())
            repo.markRead("k", "dev", 5)
            assertEquals(listOf(ReadMarkEntity("k", 5, "dev")), seen.receive())
        }
        job.cancel()
    }

    @Test
    fun `deleting synced marks leaves tombstones, and marking read again lifts its own`() = runBlocking {
        repo.markRead("k", "dev", 5)
        repo.unmarkRead("k", 6)
        val bookmark = repo.addBookmark(BookmarkEntity(bookKey = "k", positionMs = 1, at = 2))
        val uid = repo.bookmarkOnce(bookmark)!!.uid
        repo.deleteBookmark(bookmark, 7)
        val stop = repo.addStop(StopEntity(bookKey = "k", positionMs = 1, chapterIndex = 0, at = 3, deviceId = "dev", settled = true))
        repo.deleteStop(stop, 8)
        assertEquals(3L, db.count("SELECT COUNT(*) FROM sync_tombstones"))
        assertEquals(1L, db.count("SELECT COUNT(*) FROM sync_tombstones WHERE kind = 'bookmark' AND id = '$uid' AND at = 7"))
        assertEquals(1L, db.count("SELECT COUNT(*) FROM sync_tombstones WHERE kind = 'stop' AND id = 'dev/k/3'"))
        repo.markRead("k", "dev", 9)
        assertEquals(0L, db.count("SELECT COUNT(*) FROM sync_tombstones WHERE kind = 'read'"))
        assertEquals(2, changes)
        assertNull(repo.bookmarkOnce(bookmark))
    }
}
