/*
 * Decides which audio files of a snapshot make up each book, puts each book's files in play order,
 * and derives a stable key from them. Files are first grouped by folder, with disc folders merged
 * into their parent. Each group becomes one folder book, or one book per file. The natural
 * comparator orders both books and files.
 */
package galvinix.app.scan

import galvinix.core.model.FileKind
import galvinix.core.model.Snapshot
import java.security.MessageDigest

/** A book's place in a library folder: its folder or single file, and its audio files in play order. */
data class BookLocation(val location: String, val kind: String, val files: List<Snapshot.Entry>) {
    /** The book's key, see [ScanLocations.keyOf]. */
    val key: String get() = ScanLocations.keyOf(files)
}

/**
 * How the audio files of a library folder form books. A folder with audio files is one book, its
 * disc folders ("CD 1", "Disc 2", "Part 3") merged in; files that lie in the library folder itself,
 * and the files of a folder that holds only several whole-book files (.m4b), are a book each.
 */
object ScanLocations {
    /**
     * These are the values stored as a book's locationKind.
     */
    const val FOLDER = "folder"
    const val FILE = "file"

    /** The runs of digits and of other characters that [NATURAL] compares. */
    private val RUNS = Regex("""\d+|\D+""")

    /**
     * This must match the whole folder name, such as "CD 1", "Disc-2", "part_3" or "Teil 4", so
     * "My Part 2 Notes" is not treated as a disc folder.
     */
    private val DISC = Regex("""(cd|dis[ck]|part|teil)\s*[-_.]?\s*\d+""", RegexOption.IGNORE_CASE)

    /** The books of [snapshot], by location. */
    fun books(snapshot: Snapshot): List<BookLocation> =
        snapshot.files.filter { it.kind == FileKind.AUDIO }
            .groupBy { bookFolder(parent(it.relPath)) }
            .flatMap { (folder, files) ->
                if (folder.isEmpty() || files.size > 1 && files.all { it.relPath.endsWith(".m4b", ignoreCase = true) }) {
                    // Files at the library root, or a folder that holds only .m4b files and more
                    // than one of them, become one book per file. A single .m4b in a folder stays
                    // a folder book.
                    files.map { BookLocation(it.relPath, FILE, listOf(it)) }
                } else {
                    listOf(BookLocation(folder, FOLDER, playOrder(files)))
                }
            }
            .sortedWith(compareBy(NATURAL) { it.location })

    /** Each book's key with its location. */
    fun byKey(snapshot: Snapshot): Map<String, String> = books(snapshot).associate { it.key to it.location }

    /**
     * A book's key: the same for the same files on any computer and wherever the folder moves.
     * It is 16 hex digits of a SHA-256 over the files' names and sizes.
     */
    fun keyOf(files: List<Snapshot.Entry>): String {
        // Only file names and sizes are used, and they are sorted, so moving or renaming the
        // folder and reordering the files keep the key. Two books with equal names and sizes share
        // a key.
        val text = files.map { "${it.relPath.substringAfterLast('/')}\t${it.size}" }.sorted().joinToString("\n")
        // The first 8 bytes of the digest, two hex digits each, give 16 characters.
        return MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).take(8).joinToString("") { "%02x".format(it) }
    }

    /** The folder of a path below the library folder; "" for the library folder itself. */
    fun parent(relPath: String): String = relPath.substringBeforeLast('/', "")

    /** The folder a disc folder belongs to; any other folder is its own. */
    private fun bookFolder(folder: String): String {
        val up = parent(folder)
        // "Author/Book/CD 2" gives "Author/Book". A disc folder at the library root has an empty
        // parent and stays its own folder.
        return if (up.isNotEmpty() && DISC.matches(folder.substringAfterLast('/').trim())) up else folder
    }

    /** By disc and track when every file has a track number, else by name with numbers read as numbers. */
    private fun playOrder(files: List<Snapshot.Entry>): List<Snapshot.Entry> {
        // A tag such as "3/12" gives 3, and a missing or non-numeric value gives null.
        fun number(e: Snapshot.Entry, tag: String) = e.audio?.tags?.get(tag)?.substringBefore('/')?.trim()?.toIntOrNull()
        // The files are sorted by name first, so a stable sort keeps name order among files with
        // the same disc and track.
        val byName = files.sortedWith(compareBy(NATURAL) { it.relPath })
        // One file without a track number puts the whole book in name order; a missing disc number
        // counts as 0.
        return if (files.any { number(it, "track") == null }) byName
        else byName.sortedWith(compareBy({ number(it, "disc") ?: 0 }, { number(it, "track") }))
    }

    /** Compares texts with their runs of digits taken as numbers: "Part 2" before "Part 10". */
    val NATURAL: Comparator<String> = Comparator { a, b ->
        val x = RUNS.findAll(a.lowercase()).map { it.value }.toList()
        // The comparison ignores case. "Part 10" and "Part 2" split into ["part ", "10"] and
        // ["part ", "2"], and since 10 > 2 the comparison puts "Part 2" first.
        val y = RUNS.findAll(b.lowercase()).map { it.value }.toList()
        for (i in 0 until minOf(x.size, y.size)) {
            // BigInteger lets digit runs of any length be compared without overflow.
            val p = x[i].toBigIntegerOrNull()
            val q = y[i].toBigIntegerOrNull()
            val c = if (p != null && q != null) p.compareTo(q) else x[i].compareTo(y[i])
            if (c != 0) return@Comparator c
        }
        // When all shared runs are equal, the text with fewer runs comes first.
        x.size.compareTo(y.size)
    }
}
