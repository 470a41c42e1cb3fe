/*
 * Probes generated MP3 and M4B files written into a temporary folder and checks duration, bitrate,
 * codec, tags, chapters and the embedded cover. The cover is read back through EmbeddedPicture and
 * compared byte for byte. Damaged or non-audio input must come back as a probeError with no
 * duration, not as an exception.
 */
package galvinix.harvest

import galvinix.core.model.Snapshot
import galvinix.core.probe.EmbeddedPicture
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import org.junit.jupiter.api.io.TempDir

class NativeProbeTest {
    @TempDir
    lateinit var dir: Path

    private fun write(name: String, bytes: ByteArray): Path = dir.resolve(name).also { Files.write(it, bytes) }

    /**
     * The extension is passed as written, so book.MP3 gives "MP3"; use closes the file once the
     * picture is read.
     */
    private fun picture(file: Path) = FileRandomAccess.open(file.toFile()).use { EmbeddedPicture.read(it, file.toString().substringAfterLast('.')) }

    @Test
    fun `an MP3 with ID3v2 tags, chapters and a picture is timed by its Xing header`() {
        val file = write("book.MP3", AudioFiles.mp3Xing())
        val info = NativeProbe().probe(file)
        assertNull(info.probeError)
        // 1000 frames of 1152 samples at 44,100 Hz: 1,152,000 / 44,100 ≈ 26.122 s, which is also
        // where the second chapter ends.
        assertEquals(1000 * 1152 / 44100.0, info.durationSec!!, 1e-9)
        // 417,000 bytes (1000 frames of 417) times 8, over that duration, gives about 127,706 bits
        // per second after truncation to Long.
        assertEquals((417_000 * 8 / info.durationSec!!).toLong(), info.bitrate)
        assertEquals("mp3", info.codec)
        assertEquals(
            mapOf("title" to "The Title", "artist" to "Än", "genre" to "Speech", "narrator" to "Reader", "comment" to "A comment"),
            info.tags,
        )
        assertEquals(listOf(Snapshot.Chapter(0.0, 12.0, "Opening"), Snapshot.Chapter(12.0, 26.122, "Closing")), info.chapters)
        assertEquals(true, info.hasCover)
        assertContentEquals(AudioFiles.PICTURE, picture(file))
    }

    @Test
    fun `an MP3 without Xing header is timed by its bitrate, and ID3v1 gives its tags`() {
        val info = NativeProbe().probe(write("old.mp3", AudioFiles.mp3Cbr()))
        // 10 frames of 417 bytes at 128 kbps: 33,360 bits / 128,000 = 0.260625 s.
        assertEquals(10 * 417 * 8 / 128_000.0, info.durationSec!!, 1e-9)
        assertEquals(mapOf("title" to "Old Title", "artist" to "Old Artist", "date" to "1999", "track" to "7", "genre" to "Speech"), info.tags)
        assertEquals(false, info.hasCover)
    }

    @Test
    fun `an M4B gives duration, iTunes tags, cover and chapters from a chapter track or a chpl box`() {
        // Both chapter layouts must give identical results; the flag also goes into the file name,
        // as bookfalse.m4b and booktrue.m4b.
        for (nero in listOf(false, true)) {
            val file = write("book$nero.m4b", AudioFiles.m4b(nero))
            val info = NativeProbe().probe(file)
            assertNull(info.probeError)
            assertEquals(3600.0, info.durationSec)
            assertEquals("aac", info.codec)
            assertEquals(
                mapOf("title" to "Book Title", "artist" to "An Author", "track" to "1/2", "genre" to "Speech", "ASIN" to "B00TEST"),
                info.tags,
            )
            assertEquals(listOf(Snapshot.Chapter(0.0, 1800.0, "Part One"), Snapshot.Chapter(1800.0, 3600.0, "Part Two")), info.chapters)
            assertEquals(true, info.hasCover)
            assertContentEquals(AudioFiles.PICTURE, picture(file))
        }
    }

    @Test
    fun `a damaged or foreign file gives a probe error instead of throwing`() {
        val m4b = AudioFiles.m4b()
        // A truncated M4B, plain text named as an MP3 and an empty file; the path serves as the
        // failure message.
        for (file in listOf(
            write("cut.m4b", m4b.copyOf(m4b.size - 30)),
            write("text.mp3", "not audio at all ".repeat(40).toByteArray()),
            write("empty.mp3", ByteArray(0)),
        )) {
            val info = NativeProbe().probe(file)
            assertNotNull(info.probeError, "$file")
            assertNull(info.durationSec)
        }
    }
}
