/*
 * Drives Cli with argument lists against temporary data folders. Printed lines and the play and
 * serve callbacks are captured, so no player or server starts. Each run clears the lines and puts
 * --data first, so differently named data folders act as separate devices. Exit codes are checked:
 * 0 for success, 1 for a refused command, 2 while another instance holds the data folder, and 64
 * for bad usage.
 */
package galvinix.desktop

import galvinix.app.data.ProgressEntity
import galvinix.harvest.AudioFiles
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class CliTest {
    @TempDir
    lateinit var dir: Path

    private val lines = ArrayList<String>()
    private val played = ArrayList<PlayRequest>()
    /**
     * Keeps the last serve call's data folder, browser flag and network settings.
     */
    private var served: Triple<DataDir, Boolean, Network?>? = null

    private val cli = Cli({ lines.add(it) }, play = { played.add(it) }, serve = { d, b, n -> served = Triple(d, b, n); 0 })

    private fun run(vararg args: String, data: String = "data"): Int {
        lines.clear()
        return cli.run(listOf("--data", dir.resolve(data).toString(), *args))
    }

    /** Two books, "The Title" in a and "Old Title" in b, added and scanned into [data]. */
    private fun library(data: String = "data"): Path {
        val books = dir.resolve("books")
        // Two small MP3s from AudioFiles, one with a Xing header and one CBR, each in its own book
        // folder.
        for ((name, bytes) in listOf("a" to AudioFiles.mp3Xing(), "b" to AudioFiles.mp3Cbr())) {
            Files.createDirectories(books.resolve(name))
            Files.write(books.resolve(name).resolve("01.mp3"), bytes)
        }
        assertEquals(0, run("add", books.toString(), data = data))
        assertEquals(0, run("scan", data = data))
        return books
    }

    @Test
    fun `add, scan and list show the books by title`() {
        // Before any folder is added, scan is refused.
        assertEquals(1, run("scan"))
        assertContains(lines.single(), "No library folder yet")
        assertEquals(1, run("add", dir.resolve("missing").toString()))
        assertContains(lines.single(), "not a folder")
        library()
        assertEquals("2 books in books", lines.last())
        assertEquals(0, run("list"))
        assertEquals("2 books", lines[0])
        // The list is numbered by title, with Old Title first, and play takes these numbers.
        assertTrue(lines[1].startsWith("  1. Old Title") && lines[2].startsWith("  2. The Title"), lines.toString())
    }

    @Test
    fun `play hands the numbered book to the player`() {
        library()
        assertEquals(0, run("play", "2", "--seconds", "2", "--mute"))
        val request = played.single()
        assertEquals("The Title", request.book.book.title)
        assertEquals(2, request.seconds)
        assertTrue(request.mute)
        // Book 3 does not exist, so play is refused. --seconds with no value is a usage error.
        assertEquals(1, run("play", "3"))
        assertEquals(64, run("play", "2", "--seconds"))
    }

    @Test
    fun `sync carries a position from one data folder to another`() {
        val books = library()
        library("other")
        // Sync with no sync folder set is refused, and so is a sync folder inside a library
        // folder.
        assertEquals(1, run("sync"))
        assertEquals(1, run("sync-folder", books.resolve("a").toString()))
        val folder = Files.createDirectories(dir.resolve("sync")).toString()
        assertEquals(0, run("sync-folder", folder))
        assertEquals(0, run("sync-folder", folder, data = "other"))
        // The other device listened to Old Title for 5 s.
        val listened = Cli({}, play = { r ->
            r.repo.saveProgress(ProgressEntity(r.book.book.bookKey, 5_000, System.currentTimeMillis(), 1f, false, 1L))
        })
        // This Cli's play callback saves 5 s of progress for book 1 in the other data folder, as
        // playback would.
        assertEquals(0, listened.run(listOf("--data", dir.resolve("other").toString(), "play", "1")))
        // The other folder syncs first and finds no peer yet. Then data syncs, takes that
        // progress, and its list shows 0:05.
        assertEquals(0, run("sync", data = "other"))
        assertContains(lines.single(), "No other device has written to the folder yet")
        assertEquals(0, run("sync"))
        assertContains(lines.single(), "Synced with 1 other device")
        run("list")
        assertContains(lines[1], "Old Title — ")
        assertContains(lines[1], "· at 0:05")
    }

    @Test
    fun `forget-page-password deletes the login unless the library is in use`() {
        val data = DataDir(dir.resolve("data"))
        Files.createDirectories(data.root)
        Files.writeString(data.pageLogin, "x")
        // While the lock on the data root is held, every command exits with 2, and the login stays
        // until the lock is released.
        val running = SingleInstance(data.root)
        assertTrue(running.acquire())
        assertEquals(2, run("forget-page-password"))
        assertEquals(2, run("list"))
        running.release()
        assertEquals(0, run("forget-page-password"))
        assertTrue(Files.notExists(data.pageLogin))
    }

    @Test
    fun `serve takes the browser and network flags`() {
        // With no arguments the program serves with the browser flag on. --network turns it off
        // and collects repeated --folders.
        assertEquals(0, run())
        assertEquals(true, served!!.second)
        assertEquals(0, run("serve", "--network", "--folders", "/a", "--folders", "/b"))
        assertEquals(false, served!!.second)
        assertEquals(listOf(Path.of("/a"), Path.of("/b")), served!!.third!!.folders)
        // --folders without --network is a usage error.
        assertEquals(64, run("serve", "--folders", "/a"))
        assertEquals(64, run("serve", "--nope"))
        assertEquals(64, run("unknown"))
    }
}
