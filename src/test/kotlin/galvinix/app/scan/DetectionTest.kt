/*
 * Tests offline book detection over a snapshot of files: how audio files are grouped into books,
 * and how title, author, series, sequence and year come from paths and tags. The audio builder
 * attaches tags to a 60-second entry, and the other builder takes its kind from the path. The
 * detect helper sorts entries by relative path, builds the service with a null first argument and
 * a "US" search policy, runs it with a progress callback that does nothing, and returns only the
 * books.
 */
package galvinix.app.scan

import galvinix.core.discover.SearchPolicy
import galvinix.core.model.FileKind
import galvinix.core.model.Snapshot
import kotlin.test.Test
import kotlin.test.assertEquals

class DetectionTest {
    private fun audio(path: String, vararg tags: Pair<String, String>) =
        Snapshot.Entry(path, FileKind.AUDIO, 100, audio = Snapshot.AudioInfo(60.0, mapOf(*tags)))

    private fun other(path: String, text: String? = null) = Snapshot.Entry(path, FileKind.of(path), 10, text = text)

    /**
     * Entries are sorted by relPath before the Snapshot is built, so the order a test lists them
     * in never reaches the service.
     */
    private fun detect(vararg files: Snapshot.Entry): List<DetectedBook> =
        DetectionWiring.service(null, null, SearchPolicy("US")).detect(Snapshot(files.sortedBy { it.relPath })) { _, _, _ -> }.books

    @Test
    fun `disc folders join their book, whole-book files and loose files stand alone, parts play in number order`() {
        val books = detect(
            audio("Saga/CD 2/Track 1.mp3"), audio("Saga/CD 1/Track 10.mp3"), audio("Saga/CD 1/Track 9.mp3"),
            audio("Box/One.m4b"), audio("Box/Two.m4b"),
            audio("Loose.mp3"),
            audio("Tracked/b.mp3", "track" to "1/2"), audio("Tracked/a.mp3", "track" to "2/2"),
        )
        // Each m4b file stands alone, and so does the loose mp3. The CD 1 and CD 2 folders fold
        // into "Saga", with tracks in numeric order (9 before 10) and disc 1 before disc 2. In
        // "Tracked" the track tags put b.mp3 (1/2) before a.mp3 (2/2), against name order.
        assertEquals(
            listOf(
                "Box/One.m4b" to listOf("Box/One.m4b"), "Box/Two.m4b" to listOf("Box/Two.m4b"), "Loose.mp3" to listOf("Loose.mp3"),
                "Saga" to listOf("Saga/CD 1/Track 9.mp3", "Saga/CD 1/Track 10.mp3", "Saga/CD 2/Track 1.mp3"),
                "Tracked" to listOf("Tracked/b.mp3", "Tracked/a.mp3"),
            ),
            books.map { it.location to it.files },
        )
        // Books that are a single file have locationKind "file", and books built from a folder
        // have "folder".
        assertEquals(listOf("file", "file", "file", "folder", "folder"), books.map { it.locationKind })
    }

    @Test
    fun `names tell author, series, sequence and year where tags are silent, and the folder's cover and text are found`() {
        // The only tag is a comment, so everything asserted below comes from the path "Jane
        // Roe/The Cycle/03 Third Night (1999)".
        val (book) = detect(
            audio("Jane Roe/The Cycle/03 Third Night (1999)/01.mp3", "comment" to "A tag comment"),
            other("Jane Roe/The Cycle/03 Third Night (1999)/back.jpg"),
            other("Jane Roe/The Cycle/03 Third Night (1999)/Cover.jpg"),
            other("Jane Roe/The Cycle/03 Third Night (1999)/about.txt", "  The story.\n"),
        )
        assertEquals(listOf("Third Night", "Jane Roe", "The Cycle", "03", "1999"),
            listOf(book.title, book.authors.single(), book.series, book.sequence, book.year))
        // Cover.jpg is chosen over back.jpg as the cover.
        assertEquals("Jane Roe/The Cycle/03 Third Night (1999)/Cover.jpg", book.coverRelPath)
        // The text file's content is trimmed of its surrounding spaces and newline.
        assertEquals("The story.", book.fileDescription)
        assertEquals(false, book.identified)

        // Tags win over the folder name "Ann Other - Some Book": album gives the title, "A; B"
        // splits into two authors, and "2004-05-01" is cut to the year.
        val (tagged) = detect(audio("Ann Other - Some Book/1.mp3", "album" to "Tagged Title", "album_artist" to "A; B", "date" to "2004-05-01"))
        assertEquals(listOf("Tagged Title", "A\nB", "2004"), listOf(tagged.title, tagged.authors.joinToString("\n"), tagged.year))
    }
}
