/*
 * Builds OnlineJobs over a real DesktopDatabase and a local catalogue server. It covers
 * identifying a book, downloading a cover, the description pass, rating lookup, and how every job
 * behaves offline. The server, database and jobs are lazy. Touching jobs starts the server, which
 * points DefaultSources at its port through a system property, so every source call stays on this
 * machine. Each test seeds one scanned book, starts a job and calls jobs.await before reading the
 * repository or the job state. Afterwards the jobs, scope, database and server are closed and the
 * property is cleared.
 */
package galvinix.desktop

import com.sun.net.httpserver.HttpServer
import galvinix.app.covers.CoverPolicy
import galvinix.app.covers.CoverStore
import galvinix.app.data.AudioFileEntity
import galvinix.app.data.BookEntity
import galvinix.app.data.BookWithFiles
import galvinix.app.data.LibraryRepository
import galvinix.app.ratings.RatingSearch
import galvinix.app.scan.DiscoveryStore
import galvinix.app.ui.book.DescriptionOption
import galvinix.app.ui.book.IdentifyRun
import galvinix.core.discover.SearchPolicy
import galvinix.core.discover.sources.DefaultSources
import galvinix.desktop.data.DesktopDatabase
import galvinix.standin.OpenLibraryStandIn
import java.awt.image.BufferedImage
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

/** The online jobs as the program runs them, against the Open Library stand-in on this machine. */
class OnlineJobsTest {
    @TempDir
    lateinit var dir: Path

    private val server: HttpServer by lazy {
        // A 4×4 PNG that the catalogue names as the first work's cover.
        ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", dir.resolve("night.png").toFile())
        // Three works. Two are by Jane Roe with Night Train in the title, and the third shares
        // neither title nor author. Only the first has a description, a rating and a cover.
        Files.writeString(dir.resolve("catalogue.json"), """{"works": [
            {"key": "/works/OL1W", "title": "Night Train", "authors": ["Jane Roe"], "year": 1999, "languages": ["eng"],
             "description": "A long night on a train.", "rating": {"average": 4.2, "count": 17}, "cover": "night.png"},
            {"key": "/works/OL2W", "title": "The Night Train Home", "authors": ["Jane Roe"], "year": 2004},
            {"key": "/works/OL3W", "title": "Day Boat", "authors": ["Ann Other"]}
        ]}""")
        OpenLibraryStandIn.start(dir.resolve("catalogue.json")).also {
            System.setProperty(DefaultSources.ADDRESS, "http://127.0.0.1:${it.address.port}")
        }
    }
    private val db by lazy { DesktopDatabase.open(dir.resolve("library.db")) }
    private val repo by lazy { LibraryRepository(db.library()) }
    /**
     * The scope the jobs are launched in, cancelled after each test.
     */
    private val scope = CoroutineScope(Job())
    /**
     * Backs the secret store below. Until a test sets a key, translateRating returns null.
     */
    private var key: String? = null
    private val secrets = object : SecretStore {
        override val available = true
        override fun get() = key
        override fun set(value: String?) { key = value }
    }
    private val jobs by lazy {
        // Touching server starts it and sets the address property before OnlineJobs is built.
        server
        val dirs = DataDir(dir.resolve("data"))
        val net = JdkNet(dirs)
        OnlineJobs(
            repo, CoverStore(dirs.covers.toFile()), DiscoveryStore(dirs.discovery.toFile()), DesktopSettings(dirs.settings) { "Desk" },
            { net }, secrets, { SearchPolicy("US") }, scope, dirs.covers.toFile(),
        )
    }

    @AfterTest
    fun close() {
        jobs.close()
        scope.cancel()
        db.close()
        server.stop(0)
        System.clearProperty(DefaultSources.ADDRESS)
    }

    /** A book as a scan of the folder "Jane Roe - Night Train" stores it, identified from its tags. */
    private suspend fun scanned(): String {
        // The library root is the temp folder. The book sits in the folder Jane Roe - Night Train
        // with MEDIUM confidence, and its tags give album and artist.
        val root = repo.addRoot(dir.toUri().toString(), "lib")
        val tags = """{"album": "Night Train", "artist": "Jane Roe"}"""
        repo.upsertScan(root, listOf(BookWithFiles(
            BookEntity("k1", root, "Jane Roe - Night Train", "folder", "Night Train", authors = "Jane Roe", identified = true, confidence = "MEDIUM"),
            listOf(AudioFileEntity("k1", "Jane Roe - Night Train/01.mp3", "file:/x/01.mp3", 0, 10, 60.0, 0.0, mtime = 1, tagsJson = tags)),
        )))
        return "k1"
    }

    @Test
    fun `identifying a scanned book online finds its candidates, the sure one first`() = runBlocking {
        val key = scanned()
        val run = jobs.identify(key)
        jobs.await()
        // Both Jane Roe works come back, with status agreed, and Day Boat is left out. The
        // expected run carries the id that identify returned.
        assertEquals(IdentifyRun(run, IdentifyRun.Phase.SUCCEEDED, status = "agreed", candidates = 2), jobs.runs(key).last())
        val candidates = repo.bookOnce(key)!!.book.candidates
        assertEquals(listOf("Night Train", "The Night Train Home"), candidates.map { it.title })
        // The first candidate names its source, the work key and the reason title and author.
        assertEquals(listOf("Open Library", "/works/OL1W", "title and author"), candidates[0].let { listOf(it.source, it.sourceId, it.reason) })
    }

    @Test
    fun `a picked cover is downloaded, stored and shown`() = runBlocking {
        val key = scanned()
        val url = "http://127.0.0.1:${server.address.port}/b/id/1-L.jpg"
        jobs.queueCovers(key, listOf(CoverPolicy.Image(url, "Open Library")), manual = true)
        jobs.await()
        val cover = repo.coversOnce(key).single()
        assertEquals(listOf("downloaded", url, "Open Library"), listOf(cover.kind, cover.imageUrl, cover.source))
        assertTrue(Files.size(Path.of(cover.path)) > 0)
        // The downloaded file becomes the book's coverUri as a file URI, and the book's cover
        // queue is empty once the download is done.
        assertEquals(Path.of(cover.path).toUri().toString(), repo.bookOnce(key)!!.book.coverUri)
        assertEquals(emptyList(), jobs.coverJobs(key))
    }

    @Test
    fun `the description pass finds a description that its user then chooses`() = runBlocking {
        val key = scanned()
        // What the page hears: Events republishes the pass line on each change.
        val heard = CopyOnWriteArrayList<OnlineJobs.PassState>()
        // Dispatchers.Unconfined starts the collector at once in the calling thread. Each change
        // is then recorded with the pass state as it stood at that moment.
        scope.launch(Dispatchers.Unconfined) { jobs.changes.collect { heard += jobs.descriptionPass.value } }
        assertTrue(jobs.startDescriptionPass())
        jobs.await()
        // A running state with one book already done shows the pass was seen midway. The final
        // state is no longer running and is marked finished.
        assertTrue(OnlineJobs.PassState(running = true, done = 1, total = 1, found = 1) in heard)
        assertEquals(OnlineJobs.PassState(done = 1, total = 1, found = 1, finished = true, ended = 1), jobs.descriptionPass.value)
        // With no text from files, the only saved option is the one the pass stored.
        val options = DescriptionOption.options(null, repo.descriptionsOnce(key))
        val saved = options.filterIsInstance<DescriptionOption.Saved>().single()
        assertEquals("A long night on a train.", saved.row.text)
        // Choosing by the option's kind and reference sets the book's description and stores the
        // choice under the same pair.
        repo.chooseDescription(key, saved.choice.first, saved.choice.second)
        assertEquals("A long night on a train.", repo.bookOnce(key)!!.book.description)
        assertEquals(saved.choice, repo.descriptionChoiceOnce(key)!!.let { it.kind to it.ref })
    }

    @Test
    fun `a rating is looked up and stored with the page it comes from, and again under the title the model tells`() = runBlocking {
        val book = scanned()
        assertEquals(RatingSearch.Outcome.FOUND, jobs.rateNow(book))
        val rating = repo.rating(book).first()!!
        // The page URL is the server address followed by the work key.
        assertEquals(listOf(4.2, 17, "http://127.0.0.1:${server.address.port}/works/OL1W"), listOf(rating.average, rating.count, rating.pageUrl))
        assertNull(jobs.translateRating(book))
        secrets.set("key")
        // With a key set, the rating is found again under the title Night Train.
        assertEquals(RatingSearch.Translated(RatingSearch.Outcome.FOUND, "Night Train"), jobs.translateRating(book))
    }

    @Test
    fun `offline every job says so instead of throwing`() = runBlocking {
        val key = scanned()
        // Touching jobs starts the server and sets the address. Stopping the server then makes
        // every request fail to connect.
        jobs
        server.stop(0)
        val run = jobs.identify(key)
        jobs.await()
        assertEquals(IdentifyRun(run, IdentifyRun.Phase.FAILED, "offline"), jobs.runs(key).last())
        assertEquals(RatingSearch.Outcome.NO_ANSWER, jobs.rateNow(key))
        // A cover URL on a port where nothing listens.
        jobs.queueCovers(key, listOf(CoverPolicy.Image("http://127.0.0.1:1/x.png", null)), manual = true)
        // All three passes still start, and each ends with the error offline while no cover is
        // stored.
        assertTrue(jobs.startCoverPass() && jobs.startDescriptionPass() && jobs.startRatingPass())
        jobs.await()
        for (pass in listOf(jobs.coverPass, jobs.descriptionPass, jobs.ratingPass)) assertEquals("offline", pass.value.error)
        assertEquals(emptyList(), repo.coversOnce(key))
    }
}
