/*
 * Holds the Room row for one book of a library root: its identification, the display values it
 * caches and what the scan found. Authors and narrators keep one name to a line. Candidates and
 * folder images are JSON text, decoded through the shared lenient JSON on each access. A column
 * that does not read gives an empty list, so it does not stop the book from loading.
 */
package galvinix.app.data

import androidx.room.Entity
import androidx.room.Index
import galvinix.core.model.Candidate
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * One book of a library folder, as the last scan found and identified it. Name lists (authors,
 * narrators) are stored as one text, see [names]; [description] and [coverUri] cache what the book
 * shows, worked out from the stored choices.
 */
@Entity(tableName = "books", primaryKeys = ["bookKey"], indices = [Index("rootId"), Index("location")])
data class BookEntity(
    val bookKey: String,
    val rootId: Long,
    /** The book's folder or single file, relative to its root. */
    val location: String,
    val locationKind: String,
    val title: String,
    val subtitle: String? = null,
    val authors: String = "",
    val narrators: String = "",
    val series: String? = null,
    val sequence: String? = null,
    val year: String? = null,
    val description: String? = null,
    val language: String? = null,
    val identified: Boolean = false,
    val confidence: String = "",
    val form: String? = null,
    val durationSec: Double = 0.0,
    val fileCount: Int = 0,
    val hasCover: Boolean = false,
    /** The folder image the scan prefers as cover. */
    val coverRelPath: String? = null,
    /** The `file:` URI of the cover shown. */
    val coverUri: String? = null,
    val notes: String = "",
    val candidatesJson: String = "[]",
    /** When a scan last saw the book; older books of a root are dropped by the next scan. */
    val lastSeenAt: Long = 0,
    val imagesJson: String = "[]",
    val addedAt: Long = 0,
    /** The description read from the files' tags. */
    val fileDescription: String? = null,
) {
    /**
     * Split again on every access, not cached.
     */
    val authorList: List<String> get() = split(authors)

    val narratorList: List<String> get() = split(narrators)

    /** The identification candidates; none when the stored JSON does not read. */
    val candidates: List<Candidate>
        get() = runCatching { JSON.decodeFromString<List<Candidate>>(candidatesJson) }.getOrDefault(emptyList())

    /** The image files the scan found in the book's folder. */
    val folderImages: List<FolderImage>
        get() = runCatching { JSON.decodeFromString<List<FolderImage>>(imagesJson) }.getOrDefault(emptyList())

    /**
     * JSON ignores unknown keys, so rows carrying extra fields still read, and it leaves out nulls
     * when encoding. names and split undo each other: names([" A ", "", "B"]) gives "A\nB", and
     * split turns that back into [A, B], dropping blank lines and surrounding spaces.
     */
    companion object {
        /** Lenient JSON for the `...Json` columns. */
        val JSON = Json { ignoreUnknownKeys = true; explicitNulls = false }

        /** A list of names as one column text: one name a line. */
        fun names(list: List<String>): String = list.map(String::trim).filter(String::isNotEmpty).joinToString("\n")

        // Splits on newlines only, so a name holding a comma stays one name.
        fun split(text: String): List<String> = text.split('\n').map(String::trim).filter(String::isNotEmpty)
    }
}

/** An image file in a book's folder: its path under the root and its `file:` URI. */
@Serializable
data class FolderImage(val relPath: String, val uri: String)
