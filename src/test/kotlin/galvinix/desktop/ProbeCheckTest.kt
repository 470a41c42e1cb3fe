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
    fun `probe-check compares a recorded snapshot with the native probe per extension`() {
        Files.write(dir.resolve("a.mp3"), AudioFiles.mp3Xing())
        Files.write(dir.resolve("b.m4b"), AudioFiles.m4b())
        val snapshot = dir.resolve("snapshot.json")
        // As recorded from ffprobe, with keys the check does not read.
        Files.writeString(snapshot, """{"root": "x", "files": [
            {"relPath": "a.mp3", "kind": "AUDIO", "size": 1, "audio": {"durationSec": 26.2, "tags": {"title": "The Title", "album": "Other"}}},
            {"relPath": "b.m4b", "kind": "AUDIO", "audio": {"durationSec": 3500.0, "tags": {"title": "Book Title"}, "format": "mov"}},
            {"relPath": "gone.mp3", "kind": "AUDIO"},
            {"relPath": "cover.jpg", "kind": "IMAGE"}]}""")
        val out = ByteArrayOutputStream()
        val was = System.out
        System.setOut(PrintStream(out, true, Charsets.UTF_8))
        try {
            probeCheck(snapshot, dir)
        } finally {
            System.setOut(was)
        }
        val printed = out.toString(Charsets.UTF_8)
        assertContains(printed, "probed 2 files in")
        assertContains(printed, "1 of the snapshot are not under $dir")
        assertContains(printed, ".m4b: 1 files, 0 errors, 0 lost their length, 1 differ by more than 1 s, 1 by more than 2 %")
        assertContains(printed, ".mp3: 1 files, 0 errors, 0 lost their length, 0 differ by more than 1 s, 0 by more than 2 %")
        assertContains(printed, "album: 1 MP3 and 0 MP4 files differ")
        assertContains(printed, "a.mp3: ffprobe 'Other' / own 'null'")
    }
}
