/*
 * Runs Harvester over a book folder built in a temporary directory and checks one harvest's
 * listing: which entries it keeps, their order, kinds, probed tags, text and progress. A Prober
 * wrapping NativeProbe records every file it actually probes, and that list spans the whole test,
 * so later harvests can be told apart as cache hits or reprobes.
 */
package galvinix.harvest

import galvinix.core.model.FileKind
import galvinix.core.model.Snapshot
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.FileTime
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.jupiter.api.io.TempDir

class HarvesterTest {
    @TempDir
    lateinit var dir: Path

    /** Probes with [NativeProbe], counting the files it is asked about. */
    private val probed = ArrayList<String>()
    /**
     * Probing still really happens; the name is appended only after the probe has returned.
     */
    private val prober = object : Prober {
        override fun probe(file: Path): Snapshot.AudioInfo = NativeProbe().probe(file).also { probed += file.fileName.toString() }
    }

    /**
     * Each call builds a new Harvester and ProbeCache over the same two folders, so only cache
     * state written to disk carries over from one call to the next.
     */
    private fun harvest(stop: () -> Boolean = { false }, progress: (Int, Int) -> Unit = { _, _ -> }) =
        Harvester(dir.resolve("library"), ProbeCache(dir.resolve("cache")), prober).harvest(stop, progress)

    @Test
    fun `a harvest lists the folder's files, probes audio once and reprobes it when changed`() {
        val book = Files.createDirectories(dir.resolve("library/Author - Book"))
        Files.write(book.resolve("01.mp3"), AudioFiles.mp3Cbr())
        Files.write(book.resolve("Cover.JPG"), AudioFiles.PICTURE)
        Files.writeString(book.resolve("about.txt"), "A book about things.")
        // Dot-named files and folders are expected to be skipped: neither this file nor old.mp3
        // under .trash appears in the listing below.
        Files.write(book.resolve(".hidden.mp3"), AudioFiles.mp3Cbr())
        Files.createDirectories(dir.resolve("library/.trash")).resolve("old.mp3").let { Files.write(it, AudioFiles.mp3Cbr()) }

        val steps = ArrayList<Pair<Int, Int>>()
        val snapshot = harvest { done, total -> steps += done to total }
        assertEquals(listOf("Author - Book/01.mp3", "Author - Book/Cover.JPG", "Author - Book/about.txt"), snapshot.files.map { it.relPath })
        assertEquals(listOf(FileKind.AUDIO, FileKind.IMAGE, FileKind.TEXT), snapshot.files.map { it.kind })
        assertEquals("Old Title", snapshot.files[0].audio?.tags?.get("title"))
        assertEquals("A book about things.", snapshot.files[2].text)
        // A single (done, total) step of 1 of 1 is expected, although three files are listed.
        assertEquals(listOf(1 to 1), steps)

        // A second harvest, with a cache read back from disk, probes nothing.
        assertEquals(snapshot, harvest())
        assertEquals(listOf("01.mp3"), probed)

        // Only the modification time changes, yet a reprobe is expected, and the new time shows up
        // as the file's mtime in milliseconds.
        Files.setLastModifiedTime(book.resolve("01.mp3"), FileTime.fromMillis(1_000_000))
        assertEquals(1_000_000, harvest().files[0].mtime)
        assertEquals(listOf("01.mp3", "01.mp3"), probed)

        // Told to stop, it leaves out what it has not reached.
        assertEquals(emptyList(), harvest(stop = { true }).files)
    }
}
