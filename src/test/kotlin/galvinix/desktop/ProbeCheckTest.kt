/*
 * Checks two diagnostic commands against real audio fixtures in a temporary folder. probeCheck
 * reads a JSON snapshot of earlier ffprobe readings, reads each listed audio file that still
 * exists with the program's own reader, and prints per-extension counts of errors and length
 * differences plus per-tag disagreements. tagDump prints both readings of the first file whose
 * path starts with a prefix, then walks its ID3v2 frames. Both commands only write to standard
 * output, so the test captures that output with printed and matches substrings in it.
 */
package galvinix.desktop

import galvinix.harvest.AudioFiles
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertContains
import org.junit.jupiter.api.io.TempDir

class ProbeCheckTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `probe-check compares a recorded snapshot with the native probe per extension, and tag-dump walks one file's frames`() {
        Files.write(dir.resolve("a.mp3"), AudioFiles.mp3Xing())
        Files.write(dir.resolve("b.m4b"), AudioFiles.m4b())
        val snapshot = dir.resolve("snapshot.json")
        // As recorded from ffprobe, with keys the check does not read.
        Files.writeString(snapshot, """{"root": "x", "files": [
            {"relPath": "a.mp3", "kind": "AUDIO", "size": 1, "audio": {"durationSec": 26.2, "tags": {"title": "The Title", "album": "Other"}}},
            {"relPath": "b.m4b", "kind": "AUDIO", "audio": {"durationSec": 3500.0, "tags": {"title": "Book Title"}, "format": "mov"}},
            {"relPath": "gone.mp3", "kind": "AUDIO"},
            {"relPath": "cover.jpg", "kind": "IMAGE"}]}""")
        // The image entry is not probed, and the missing gone.mp3 is counted as not under the
        // folder, so two files are probed.
        val printed = printed { probeCheck(snapshot, dir) }
        assertContains(printed, "probed 2 files in")
        assertContains(printed, "1 of the snapshot are not under $dir")
        // The snapshot gives the m4b 3500.0 s, while the program's own reading of the fixture
        // disagrees by more than 1 s and by more than 2 %.
        assertContains(printed, ".m4b: 1 files, 0 errors, 0 lost their length, 1 differ by more than 1 s, 1 by more than 2 %")
        assertContains(printed, ".mp3: 1 files, 0 errors, 0 lost their length, 0 differ by more than 1 s, 0 by more than 2 %")
        // The snapshot's album "Other" for a.mp3 has no counterpart in the program's own reading,
        // which shows as null.
        assertContains(printed, "album: 1 MP3 and 0 MP4 files differ")
        assertContains(printed, "a.mp3: ffprobe 'Other' / own 'null'")

        // tag-dump shows both readings of the first matching file, then walks its ID3v2 frames.
        val dump = printed { tagDump(snapshot, dir, "a.") }
        assertContains(dump, "ffprobe: {title=The Title, album=Other}")
        // The own reading carries an artist with a non-ASCII letter, which only matches if the
        // captured bytes are decoded as UTF-8.
        assertContains(dump, "own: {title=The Title, artist=Än,")
        // The frame size is the same whether read as a plain or a syncsafe integer, because a
        // syncsafe byte differs only from 128 upward.
        assertContains(dump, "10 TIT2 plain=10 syncsafe=10 flags=00 00")
    }

    /**
     * Swaps System.out for a UTF-8 stream with auto-flush and restores it in finally, so a failing
     * command cannot leave later tests writing into the buffer.
     */
    private fun printed(run: () -> Unit): String {
        val out = ByteArrayOutputStream()
        val was = System.out
        System.setOut(PrintStream(out, true, Charsets.UTF_8))
        try {
            run()
        } finally {
            System.setOut(was)
        }
        return out.toString(Charsets.UTF_8)
    }
}
