/*
 * Runs DesktopPlayback over a real database and settings file, with a FakePort as the player. It
 * loads a scanned book, plays, pauses and changes the boost through on { }. After close it checks
 * that progress was saved and the port was emptied.
 */
package galvinix.desktop.player

import galvinix.app.data.LibraryRepository
import galvinix.app.library.BookRef
import galvinix.app.library.LibraryId
import galvinix.app.playback.FakePort
import galvinix.app.playback.book
import galvinix.desktop.DesktopSettings
import galvinix.desktop.data.DesktopDatabase
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.io.TempDir

class DesktopPlaybackTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `the injected player loads, plays and pauses a book, and its place is kept`() = runBlocking {
        val db = DesktopDatabase.open(dir.resolve("library.db"))
        val repo = LibraryRepository(db.library())
        // The book("k") fixture has two files, file:/k/0.mp3 and file:/k/1.mp3.
        repo.upsertScan(repo.addRoot("file:/", "lib"), listOf(book("k")))
        val settings = DesktopSettings(dir.resolve("settings.json"))
        val port = FakePort()
        val playback = DesktopPlayback(repo, settings, port = { _, _ -> port })
        try {
            playback.on { load(BookRef(LibraryId.LOCAL, "k")) }
            // Loading finishes asynchronously, so the test waits up to 5 s for the controller
            // state to show the book.
            withTimeout(5_000) { playback.controller.state.first { it.bookKey == "k" } }
            assertEquals(listOf("file:/k/0.mp3", "file:/k/1.mp3"), port.items.map { it.uri })
            // Both ways of writing the block reach the controller.
            playback.on { it.playPause() }
            assertTrue(port.isPlaying)
            assertTrue(playback.controller.state.value.isPlaying)
            // The book is now 5 s into the second file. The saved 65 000 ms therefore means the
            // first file counts as 60 000 ms.
            port.currentItemIndex = 1
            port.positionMs = 5_000
            playback.on { pause() }
            assertFalse(port.isPlaying)
            // A boost change is kept in the playback prefs.
            playback.on { setBoostDb(6) }
            assertEquals(6, settings.playback.value.boostDb)
        } finally {
            // close runs even on failure; the asserts after it show that it saved the place and
            // cleared the port's items.
            playback.close()
        }
        assertEquals(65_000, repo.progressOnce("k")?.positionMs)
        assertEquals(emptyList(), port.items)
        db.close()
    }
}
