/*
 * Scans real files through DesktopLibrary on a fresh DesktopDatabase: an MP3 book built byte by
 * byte and an M4B from AudioFiles. The data folder, database and library are created lazily on
 * first use, and the database is closed after each test. It checks play order, summed durations
 * and start offsets, and embedded covers. It also checks rescans, which drop a deleted file but
 * keep a confirmed identity, and refusal of library folders that are files or overlap the data
 * folder.
 */
package galvinix.desktop

import galvinix.app.data.BookWithFiles
import galvinix.app.sync.SyncEngine
import galvinix.app.sync.SyncRepository
import galvinix.core.model.Candidate
import galvinix.desktop.data.DesktopDatabase
import galvinix.desktop.data.DesktopSyncDb
import galvinix.harvest.AudioFiles
import galvinix.harvest.AudioFiles.bytes
import galvinix.harvest.AudioFiles.u32
import galvinix.harvest.NativeProbe
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class DesktopLibraryTest {
    @TempDir
    lateinit var dir: Path

    private val dirs by lazy { DataDir(dir.resolve("data")) }
    private val db by lazy { DesktopDatabase.open(dirs.database) }
    /**
     * The engine's device id is dev, the same id later passed to confirm.
     */
    private val library by lazy { DesktopLibrary(db, dirs, SyncEngine(SyncRepository(DesktopSyncDb(db)), "dev", "Dev"), NativeProbe()) }

    @AfterTest
    fun close() = db.close()

    /**
     * A part of a book: an ID3v2.3 tag, with a picture on the first part, and 1000 frames' worth of
     * MPEG audio (a Xing header and three frames).
     */
    private fun part(title: String, track: Int): ByteArray {
        // An ID3v2.3 frame is a four-letter id, the body's size as a 32-bit number, two flag
        // bytes, then the body.
        fun frame(id: String, vararg body: Any) = bytes(*body).let { bytes(id, u32(it.size.toLong()), 0, 0, it) }
        // A text frame's body starts with text encoding 0 (ISO-8859-1).
        fun text(id: String, text: String) = frame(id, 0, text)
        // An APIC frame holds the encoding, a MIME type ended by 0, picture type 3 (front cover)
        // and an empty description, then the image bytes. Only part 1 gets one.
        val picture = if (track == 1) frame("APIC", 0, "image/jpeg", 0, 3, 0, 0xFF, 0xD8, 0xFF, ByteArray(20)) else ByteArray(0)
        val tag = bytes(text("TIT2", title), text("TALB", "A Book"), text("TPE1", "An Author"), text("TRCK", "$track/3"), picture)
        // The ID3v2 header size is syncsafe: 28 bits split into four 7-bit bytes, highest first.
        val size = tag.size.let { bytes(it shr 21 and 0x7f, it shr 14 and 0x7f, it shr 7 and 0x7f, it and 0x7f) }
        // Three real MPEG frames, each a 4-byte header and 413 bytes of body. The first carries
        // the Xing frame count, so each part lasts 1000 frames rather than three.
        val audio = List(3) { i ->
            val body = ByteArray(413)
            // The Xing header sits 32 bytes into the body. Flags value 1 marks the frame count,
            // 1000, as present.
            if (i == 0) bytes(ByteArray(32), "Xing", u32(1), u32(1000)).copyInto(body)
            bytes(0xFF, 0xFB, 0x90, 0x00, body)
        }
        // The tag header is ID3, version 3.0, no flags and the syncsafe size, followed by the
        // frames and then the audio.
        return bytes("ID3", 3, 0, 0, size, tag, *audio.toTypedArray())
    }

    private fun books(): List<BookWithFiles> = runBlocking { library.repo.booksWithFilesOnce().sortedBy { it.book.location } }

    @Test
    fun `a scan stores the folder's books in play order, drops a removed file and keeps a confirmed identity`() = runBlocking {
        val folder = Files.createDirectories(dir.resolve("books"))
        val parts = Files.createDirectories(folder.resolve("A Book"))
        // The files are written out of play order. A plain string sort would put Part 10 before
        // Part 2.
        listOf("Part 10.mp3" to 3, "Part 2.mp3" to 2, "Part 1.mp3" to 1).forEach { (name, track) ->
            Files.write(parts.resolve(name), part(name, track))
        }
        Files.write(folder.resolve("Other.m4b"), AudioFiles.m4b())
        val root = library.addRoot(folder)

        // Two books are found: the A Book folder and the single M4B file.
        assertEquals(2, library.scan(root))
        val (mp3s, m4b) = books()
        // One part lasts 1000 frames of 1152 samples at 44 100 Hz, about 26.12 s.
        val part = 1000 * 1152 / 44100.0
        assertEquals(listOf("A Book", "An Author", "A Book/Part 1.mp3\nA Book/Part 2.mp3\nA Book/Part 10.mp3"),
            listOf(mp3s.book.title, mp3s.book.authors, mp3s.orderedFiles.joinToString("\n") { it.relPath }))
        assertEquals(3 * part, mp3s.book.durationSec, 0.001)
        assertEquals(listOf(0.0, part, 2 * part), mp3s.orderedFiles.map { it.startOffsetSec })
        assertEquals(listOf("Book Title", "An Author", "Other.m4b"), listOf(m4b.book.title, m4b.book.authors, m4b.files.single().relPath))
        assertEquals(3600.0, m4b.book.durationSec, 0.001)
        // Only the first part has a picture, so the book has one embedded cover.
        assertEquals(listOf("embedded"), library.repo.coversOnce(mp3s.book.bookKey).map { it.kind })

        Files.delete(parts.resolve("Part 2.mp3"))
        // Confirming sets the candidate's title and author with CONFIRMED confidence. The next
        // scan must not overwrite them with tag values.
        library.repo.confirm(m4b.book, Candidate("Sure Title", authors = listOf("Sure Author")), "dev")
        assertEquals(2, library.scan(root))
        val (fewer, confirmed) = books()
        assertEquals(listOf("A Book/Part 1.mp3", "A Book/Part 10.mp3"), fewer.orderedFiles.map { it.relPath })
        // Two parts remain, so the duration falls to about 52.24 s.
        assertEquals(2 * part, fewer.book.durationSec, 0.001)
        assertEquals(listOf("Sure Title", "Sure Author", "CONFIRMED"), listOf(confirmed.book.title, confirmed.book.authors, confirmed.book.confidence))
        // The rescan does not store a second embedded cover.
        assertEquals(1, library.repo.coversOnce(fewer.book.bookKey).size)
    }

    @Test
    fun `a library folder must be a folder, and neither hold nor lie in the data folder`() = runBlocking {
        val file = Files.writeString(dir.resolve("file.txt"), "x")
        Files.createDirectories(dirs.root.resolve("inner"))
        // A file, a folder that holds the data folder, and a folder inside it are each refused
        // with their own key.
        for ((path, key) in listOf(file to "desktop_not_a_folder", dir to "desktop_data_inside", dirs.root.resolve("inner") to "desktop_data_inside")) {
            assertEquals(key, assertFailsWith<Refused> { library.addRoot(path) }.key)
        }
    }
}
