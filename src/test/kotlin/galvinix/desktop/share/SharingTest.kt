package galvinix.desktop.share

import galvinix.app.data.AudioFileEntity
import galvinix.app.data.BookEntity
import galvinix.app.data.BookWithFiles
import galvinix.app.data.LibraryRepository
import galvinix.app.library.LastLibrary
import galvinix.app.library.Libraries
import galvinix.app.library.LibraryId
import galvinix.app.library.LocalLibrary
import galvinix.app.share.LibrarySession
import galvinix.app.share.Reach
import galvinix.app.share.RemoteLibraries
import galvinix.app.share.RemoteLibrary
import galvinix.app.share.ShareAddress
import galvinix.app.share.ShareClient
import galvinix.app.share.ShareFailure
import galvinix.desktop.DataDir
import galvinix.desktop.DesktopSettings
import galvinix.desktop.data.DesktopDatabase
import galvinix.desktop.data.DesktopRemoteDatabase
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.io.TempDir

/** A sharer and a listener in one JVM, over 127.0.0.1. */
class SharingTest {
    @TempDir
    lateinit var dir: Path

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Each byte is its index times 7, truncated, so whole reads and ranges can be checked for both
     * content and position.
     */
    private val audio = ByteArray(5000) { (it * 7).toByte() }
    private lateinit var sharerDb: DesktopDatabase
    private lateinit var sharing: DesktopSharing
    private lateinit var remote: RemoteLibraries
    private lateinit var listenerData: DataDir
    private lateinit var listener: () -> Pair<RemoteLibraries, Libraries>

    @BeforeTest
    fun start(): Unit = runBlocking {
        val data = DataDir(dir.resolve("a"))
        sharerDb = DesktopDatabase.open(data.database)
        val folder = Files.createDirectories(dir.resolve("books/one"))
        val file = Files.write(folder.resolve("01.mp3"), audio)
        Files.write(folder.resolve("cover.jpg"), byteArrayOf(1, 2, 3))
        val repo = LibraryRepository(sharerDb.library())
        // The trailing slash is dropped from the root URI; relPaths such as "one/01.mp3" are read
        // relative to it.
        val root = repo.addRoot(dir.resolve("books").toUri().toString().removeSuffix("/"), "Books")
        // The cover is listed by relPath and file URI; the listener later gets exactly its bytes
        // 1, 2, 3.
        val images = """[{"relPath":"one/cover.jpg","uri":"${folder.resolve("cover.jpg").toUri()}"}]"""
        repo.upsertScan(
            root,
            listOf(
                BookWithFiles(
                    BookEntity("one", root, "one", "folder", "The One", authors = "An Author", coverRelPath = "one/cover.jpg", imagesJson = images),
                    listOf(AudioFileEntity("one", "one/01.mp3", file.toUri().toString(), 0, audio.size.toLong(), 60.0, 0.0, mtime = 1)),
                ),
            ),
        )
        sharing = DesktopSharing(sharerDb, data, DesktopSettings(data.settings), ShareParts.local(), scope)

        listenerData = DataDir(dir.resolve("b"))
        val mine = LibraryRepository(DesktopDatabase.open(listenerData.database).library())
        // The listener's own library and its remote store live under "b", apart from the sharer's
        // "a".
        val store = DesktopRemoteDatabase.open(listenerData.remoteDatabase).remote()
        // A listener over the same stores each time, as after a restart.
        listener = {
            val libraries = Libraries(LocalLibrary(mine))
            RemoteLibraries(
                store,
                DesktopRemoteTokens(FileShareSecrets(listenerData.shareSecrets)),
                DesktopCoverFiles(listenerData.remoteCovers.toFile()),
                libraries,
                mine,
                scope,
                retryMs = 200,
            ) to libraries
        }
        remote = listener().first
        // switch must report true, because every test reads the engine's port and code, which need
        // a running engine.
        assertTrue(sharing.switch(true))
    }

    @AfterTest
    fun stop() {
        // Sharing closes before the scope is cancelled and the database it reads is closed.
        sharing.close()
        scope.cancel()
        sharerDb.close()
    }

    /**
     * The port is read from the engine's live state on each use, since it is known only after
     * switch(true).
     */
    private val port get() = sharing.engine.state.value.port

    private suspend fun code() = sharing.store.code.first()

    /**
     * Suspends until reach emits the wanted value, and fails after 10 s instead of hanging.
     */
    private suspend fun RemoteLibrary.becomes(reach: Reach) = withTimeout(10_000) { this@becomes.reach.first { it == reach } }

    @Test
    fun `a paired listener lists the books, plays a file through the relay and loses the library when sharing stops`(): Unit = runBlocking {
        // The code is padded with spaces to show that add accepts it with surrounding blanks.
        val library = remote.add("127.0.0.1", port, " ${code()} ", "B")
        library.becomes(Reach.REACHABLE)
        assertEquals(listOf("The One"), library.books.books().first().map { it.title })
        val book = library.books.bookOnce("one")!!
        // The listener's copy of the book points its cover at a local file holding the same bytes
        // as cover.jpg.
        assertEquals(listOf<Byte>(1, 2, 3), File(URI(book.book.coverUri!!)).readBytes().toList())
        assertEquals(1, sharing.engine.state.value.listeners)

        // The relay maps a library id to that library's current address through remote, so the
        // link it builds works however the address was learned.
        ShareRelay({ remote.byId(LibraryId(it))?.address }).use { relay ->
            val link = relay.route(book.files.single().uri)!!.url
            // fetch returns the status and the body, and sets a Range header only when one is
            // given.
            fun fetch(range: String?) = (URI(link).toURL().openConnection() as HttpURLConnection).run {
                range?.let { setRequestProperty("Range", it) }
                responseCode to inputStream.use { it.readBytes() }
            }
            val (whole, bytes) = fetch(null)
            assertEquals(200, whole)
            assertEquals(audio.toList(), bytes.toList())
            // bytes=100-199 is inclusive, so it covers the same 100 bytes as copyOfRange(100, 200)
            // and comes back as 206.
            val (status, part) = fetch("bytes=100-199")
            assertEquals(206, status)
            assertEquals(audio.copyOfRange(100, 200).toList(), part.toList())
        }

        sharing.switch(false)
        library.becomes(Reach.UNREACHABLE)
        // With sharing off, a new add fails as Unreachable even with the current code.
        assertFailsWith<ShareFailure.Unreachable> { remote.add("127.0.0.1", port, code(), "B") }
    }

    @Test
    fun `a new code asks for the code again, and wrong codes are refused until codes lock`(): Unit = runBlocking {
        val library = remote.add("127.0.0.1", port, code(), "B")
        library.becomes(Reach.REACHABLE)
        // A new code invalidates the existing pairing, so the paired library moves to NEEDS_CODE.
        sharing.engine.newCode()
        library.becomes(Reach.NEEDS_CODE)
        assertFailsWith<ShareFailure.WrongCode> { remote.enterCode(library.id, "wrong", "B") }
        remote.enterCode(library.id, code(), "B")
        library.becomes(Reach.REACHABLE)

        // Five wrong codes in a row; after them even the right code is refused as Locked.
        repeat(5) { assertFailsWith<ShareFailure.WrongCode> { remote.add("127.0.0.1", port, "wrong", "B") } }
        assertFailsWith<ShareFailure.Locked> { remote.add("127.0.0.1", port, code(), "B") }
    }

    @Test
    fun `the sharer answers single ranges and refuses tokens it did not hand out`(): Unit = runBlocking {
        val at = remote.add("127.0.0.1", port, code(), "B").address
        val client = ShareClient(4_000, 6_000)
        fun get(range: String?, address: ShareAddress = at, index: Int = 0) =
            client.audio(address, "one", index, range, false).use { it.status to it.body.readBytes().toList() }
        // The suffix range "bytes=-10" asks for the last ten bytes, 4990 to 4999 of the 5000.
        assertEquals(206 to audio.copyOfRange(4990, 5000).toList(), get("bytes=-10"))
        // The last byte is 4999, so a range starting at 5000 gets 416.
        assertEquals(416, get("bytes=5000-").first)
        // The book has only one file, so index 1 gets 404.
        assertEquals(404, get(null, index = 1).first)
        // copy keeps the host and port and changes only the token.
        assertEquals(403, get(null, at.copy(token = "not handed out")).first)
        // With the last argument true, only the headers are checked: the file's full length of
        // 5000 and the audio/mpeg type.
        client.audio(at, "one", 0, null, true).use {
            assertEquals("5000", it.headers["Content-Length"])
            assertEquals("audio/mpeg", it.headers["Content-Type"])
        }
    }

    @Test
    fun `a paired library opens again after a restart, and is forgotten whole`(): Unit = runBlocking {
        var last: String? = null
        // Kept in memory and shared by every session in this test, so the session built after the
        // restart reads the id that the first one wrote.
        val remembered = object : LastLibrary {
            override suspend fun get() = last

            override suspend fun set(id: String) {
                last = id
            }
        }
        val left = mutableListOf<LibraryId>()
        val (first, known) = listener()
        // The callback collects the id of each library that a switch leaves.
        LibrarySession(known, first, remembered) { left += it.id }.start()
        val library = first.add("127.0.0.1", port, code(), "B")
        assertTrue(LibrarySession(known, first, remembered) { left += it.id }.switchTo(library.id))
        // Switching to the paired library left the local one, exactly once.
        assertEquals(listOf(LibraryId.LOCAL), left)

        // A second call builds new objects over the same stores, as after a restart.
        val (again, libraries) = listener()
        val session = LibrarySession(libraries, again, remembered) { left += it.id }
        session.start()
        // start() reopened the remembered library as the active one.
        val reopened = libraries.active.value as RemoteLibrary
        assertEquals(library.id, reopened.id)
        assertEquals(listOf("The One"), reopened.books.books().first().map { it.title })
        reopened.becomes(Reach.REACHABLE)

        // Forgetting the active library falls back to LOCAL and removes the library, its token and
        // its saved covers.
        session.forget(library.id)
        assertEquals(LibraryId.LOCAL, libraries.active.value.id)
        assertEquals(null, again.byId(library.id))
        // An empty string from token means no token is kept for that id.
        assertEquals("", DesktopRemoteTokens(FileShareSecrets(listenerData.shareSecrets)).token(library.id.value))
        // The covers folder has either never been made or is left empty.
        assertTrue(Files.notExists(listenerData.remoteCovers) || Files.list(listenerData.remoteCovers).use { it.count() } == 0L)
    }
}
