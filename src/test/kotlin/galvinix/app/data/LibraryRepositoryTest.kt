/*
 * Runs LibraryRepository against a real database file in a temporary folder, checking scans,
 * change flows, sync tombstones, chosen covers and descriptions, ratings and daily listening time.
 * Each test gets a fresh directory, and the database and repository are created lazily on first
 * use and closed after the test.
 */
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

    /**
     * Lazy because the temporary directory is injected after construction, so opening at
     * construction would read an unset lateinit.
     */
    private val db by lazy { DesktopDatabase.open(dir.resolve("library.db")) }
    private var changes = 0
    /**
     * Counts bookmark change calls; the tombstone test, which adds and deletes one bookmark,
     * expects 2.
     */
    private val repo by lazy { LibraryRepository(db.library(), bookmarksChanged = { changes++ }) }

    @AfterTest
    fun close() = db.close()

    /**
     * Each file lasts 50 seconds and starts 50 seconds after the one before it, in the order
     * given.
     */
    private fun book(key: String, vararg files: String) = BookWithFiles(
        BookEntity(key, 0, key, "folder", key.uppercase(), durationSec = 100.0),
        files.mapIndexed { i, f -> AudioFileEntity(key, f, "file:/$f", i, 1, 50.0, 50.0 * i, mtime = 1) },
    )

    @Test
    fun `a scan replaces a book's files, keeps its added time and drops the books it no longer saw`() = runBlocking {
        val root = repo.addRoot("file:/lib", "lib")
        // Adding a root whose URI is already known returns its existing id, not a new one.
        assertEquals(root, repo.addRoot("file:/lib", "again"))
        repo.upsertScan(root, listOf(book("a", "1.mp3", "2.mp3"), book("b", "x.mp3")))
        val added = repo.bookOnce("a")!!.book.addedAt
        // Without a gap, both scans could share a timestamp, and a kept addedAt would prove
        // nothing.
        delay(5) // the next scan must be later than the first
        repo.upsertScan(root, listOf(book("a", "3.mp3")))
        val a = repo.bookOnce("a")!!
        assertEquals(listOf("3.mp3"), a.files.map { it.relPath })
        assertEquals(added, a.book.addedAt)
        assertNull(repo.bookOnce("b"))
        assertEquals(listOf("a"), repo.books().first().map { it.bookKey })
        // One scan time stamps both the root's lastScanAt and each book it saw.
        assertEquals(a.book.lastSeenAt, repo.root(root)!!.lastScanAt)
        assertEquals(emptyList(), repo.removeRoot(root))
        assertEquals(emptyList(), repo.booksWithFilesOnce())
    }

    @Test
    fun `a flow emits again after a write`() = runBlocking {
        val seen = Channel<List<ReadMarkEntity>>(Channel.UNLIMITED)
        // Unlimited capacity lets the collector send without suspending, and it runs on IO so the
        // test body can keep driving the repository.
        val job = launch(Dispatchers.IO) { repo.readMarks().collect { seen.send(it) } }
        withTimeout(10_000) {
            assertEquals(emptyList(), seen.receive())
            repo.markRead("k", "dev", 5)
            assertEquals(listOf(ReadMarkEntity("k", 5, "dev")), seen.receive())
        }
        // The collector never completes, so it must be cancelled or runBlocking would wait for it
        // forever.
        job.cancel()
    }

    @Test
    fun `deleting synced marks leaves tombstones, and marking read again lifts its own`() = runBlocking {
        repo.markRead("k", "dev", 5)
        // Unmarking leaves a read tombstone, and deleting the bookmark and the stop below adds the
        // other two.
        repo.unmarkRead("k", 6)
        val bookmark = repo.addBookmark(BookmarkEntity(bookKey = "k", positionMs = 1, at = 2))
        val uid = repo.bookmarkOnce(bookmark)!!.uid
        repo.deleteBookmark(bookmark, 7)
        val stop = repo.addStop(StopEntity(bookKey = "k", positionMs = 1, chapterIndex = 0, at = 3, deviceId = "dev", settled = true))
        repo.deleteStop(stop, 8)
        assertEquals(3L, db.count("SELECT COUNT(*) FROM sync_tombstones"))
        assertEquals(1L, db.count("SELECT COUNT(*) FROM sync_tombstones WHERE kind = 'bookmark' AND id = '$uid' AND at = 7"))
        // A stop's tombstone id joins the device id, the book key and its at time.
        assertEquals(1L, db.count("SELECT COUNT(*) FROM sync_tombstones WHERE kind = 'stop' AND id = 'dev/k/3'"))
        repo.markRead("k", "dev", 9)
        assertEquals(0L, db.count("SELECT COUNT(*) FROM sync_tombstones WHERE kind = 'read'"))
        assertEquals(2, changes)
        assertNull(repo.bookmarkOnce(bookmark))
    }

    @Test
    fun `the cover shown follows the choice, a deleted cover and a rescan`() = runBlocking {
        val root = repo.addRoot("file:/lib", "lib")
        // The scanned cover path matches an image entry, and that entry's URI is what the book
        // shows.
        val scanned = book("a").let { it.copy(book = it.book.copy(coverRelPath = "a/f.jpg", imagesJson = """[{"relPath":"a/f.jpg","uri":"file:/lib/a/f.jpg"}]""")) }
        repo.upsertScan(root, listOf(scanned))
        suspend fun shown() = repo.bookOnce("a")!!.book.coverUri
        assertEquals("file:/lib/a/f.jpg", shown())
        val id = repo.addCover(CoverEntity(bookKey = "a", kind = "downloaded", path = dir.resolve("c.jpg").toString(), addedAt = 1))
        // A choice of kind cover names the cover row's id as text, and the shown URI becomes that
        // file path as a URI.
        repo.chooseCover("a", "cover", id.toString())
        assertEquals(dir.resolve("c.jpg").toUri().toString(), shown())
        assertEquals(id, repo.deleteCover(id)!!.id)
        // Deleting the chosen cover clears the choice, so the scanned image shows again.
        assertNull(repo.coverChoiceOnce("a"))
        assertEquals("file:/lib/a/f.jpg", shown())
        repo.chooseCover("a", "none", null)
        // The rescan does not override a none choice, so no cover shows.
        repo.upsertScan(root, listOf(scanned))
        assertNull(shown())
    }

    @Test
    fun `the description shown is kept on the book as it changes`() = runBlocking {
        repo.upsertScan(repo.addRoot("file:/lib", "lib"), listOf(book("a")))
        suspend fun shown() = repo.bookOnce("a")!!.book.description
        val row = DescriptionEntity(bookKey = "a", kind = "downloaded", text = "Found")
        repo.addDescriptions("a", listOf(row), false)
        assertEquals("Found", shown())
        // The same text again is not stored twice; the row chosen is the first one given.
        repo.addDescriptions("a", listOf(row.copy(text = "Other"), row), true)
        assertEquals(2, repo.descriptionsOnce("a").size)
        assertEquals("Other", shown())
        repo.saveCustomDescription("a", "Mine")
        assertEquals("Mine", shown())
        // Saving blank text removes the custom row, taking the count from three back to two.
        repo.saveCustomDescription("a", " ")
        assertEquals(2, repo.descriptionsOnce("a").size)
        repo.descriptionsOnce("a").forEach { repo.deleteDescription(it.id) }
        assertNull(shown())
    }

    @Test
    fun `own stars are replaced and listening time adds up per day`() = runBlocking {
        repo.setOwnRating("k", 4, 1)
        repo.setOwnRating("k", 2, 2)
        // The second rating replaces the first and keeps only its stars and time.
        assertEquals(listOf(OwnRatingEntity("k", 2, 2)), repo.ownRatings().first())
        val day = java.time.LocalDate.of(2024, 6, 10)
        repo.addListening(day, 1_000)
        repo.addListening(day, 500)
        repo.addListening(day.plusDays(1), 7)
        assertEquals(
            listOf(ListeningEntity("", "2024-06-10", 1_500), ListeningEntity("", "2024-06-11", 7)),
            repo.listeningOnce().sortedBy { it.day },
        )
    }
}
