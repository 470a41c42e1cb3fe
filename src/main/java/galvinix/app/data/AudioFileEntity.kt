/*
 * Describes the Room row for one audio file of a book, keyed by book key and relative path.
 * Chapters and tags are stored as JSON text, and chapters are decoded on each read.
 */
package galvinix.app.data

import androidx.room.Entity
import androidx.room.Index
import kotlinx.serialization.Serializable

/** One audio file of a book, in play order; [startOffsetSec] is where it starts within the book. */
@Entity(tableName = "audio_files", primaryKeys = ["bookKey", "relPath"], indices = [Index("bookKey")])
data class AudioFileEntity(
    val bookKey: String,
    val relPath: String,
    val uri: String,
    val order: Int,
    val size: Long,
    val durationSec: Double,
    val startOffsetSec: Double,
    /** The file's own chapters, a JSON array of [FileChapter]. */
    val chaptersJson: String = "[]",
    val title: String? = null,
    val mtime: Long,
    /** Tag name to value, a JSON object. */
    val tagsJson: String = "{}",
    val hasCover: Boolean = false,
    val codec: String? = null,
    val bitrate: Int? = null,
) {
    /**
     * Decoded on every access, never cached; unreadable JSON gives an empty list, which
     * ChapterList then turns into one chapter for the whole file.
     */
    val chapters: List<FileChapter>
        get() = runCatching { BookEntity.JSON.decodeFromString<List<FileChapter>>(chaptersJson) }.getOrDefault(emptyList())
}

/** A chapter within one audio file, in seconds from the file's start. */
@Serializable
data class FileChapter(val title: String? = null, val startSec: Double, val endSec: Double? = null)
