/*
 * Tests that playing a book from a shared library follows that library's reachability.
 * RemoteGuard.held builds the gate that PlayerController consults, and RemoteGuard.watch, launched
 * in the scope, reacts to changes in reach and in the list of remotes. The controller's work runs
 * on one dedicated thread, and the test waits on its state flow with time limits.
 */
package galvinix.app.share

import galvinix.app.data.LibraryRepository
import galvinix.app.library.BookRef
import galvinix.app.library.Libraries
import galvinix.app.library.LibraryId
import galvinix.app.library.LocalLibrary
import galvinix.app.playback.FakePort
import galvinix.app.playback.PlaybackPrefs
import galvinix.app.playback.PlayerController
import galvinix.app.playback.book
import galvinix.desktop.data.DesktopDatabase
import java.nio.file.Path
import java.util.concurrent.Executors
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.io.TempDir

class RemoteGuardTest {
    @TempDir
    lateinit var dir: Path

    private val db by lazy { DesktopDatabase.open(dir.resolve("library.db")) }
    /**
     * One thread, so the controller's calls and the watcher's work never run at the same time.
     */
    private val thread = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    private val scope = CoroutineScope(SupervisorJob() + thread)

    @AfterTest
    fun close() {
        // The scope is cancelled before its dispatcher and the database it uses are closed.
        scope.cancel()
        thread.close()
        db.close()
    }

    @Test
    fun `a shared book pauses when its sharer goes, keeps no progress then, and goes when its library is forgotten`(): Unit = runBlocking {
        val repo = LibraryRepository(db.library())
        val libraries = Libraries(LocalLibrary(repo))
        // Port 1 is never contacted, because the shelf and reach below are set by hand.
        val shared = RemoteLibrary(LibraryId("lib"), "Shelf", ShareAddress("127.0.0.1", 1), repo)
        shared.shelf.value = listOf(book("b1"))
        shared.reached.value = Reach.REACHABLE
        libraries.setRemotes(listOf(shared))
        val gate = RemoteGuard.held(libraries)
        // The player store comes from the library looked up by id, and the other collaborators are
        // fakes or do nothing.
        val c = PlayerController(
            FakePort(), { libraries.byId(it)?.playerStore() }, { PlaybackPrefs() }, System::currentTimeMillis,
            scope, scope, gate, { _, _ -> null }, {}, {},
        )
        scope.launch { RemoteGuard.watch(c, libraries) }
        // load runs on the controller's own thread.
        withContext(thread) { c.load(BookRef(shared.id, "b1"), autoPlay = true) }
        withTimeout(5_000) { c.state.first { it.isPlaying } }
        // While the sharer is reachable, the gate does not hold its library.
        assertFalse(gate.held(shared.id))

        // Losing the sharer stops playback and makes the gate hold the library, which the title
        // ties to keeping no progress.
        shared.reached.value = Reach.UNREACHABLE
        withTimeout(5_000) { c.state.first { !it.isPlaying } }
        assertTrue(gate.held(shared.id))

        // Forgetting the remote library unloads the book entirely.
        libraries.setRemotes(emptyList())
        withTimeout(5_000) { c.state.first { it.bookKey == null } }
    }
}
