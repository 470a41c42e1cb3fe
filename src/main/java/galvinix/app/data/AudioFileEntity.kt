package galvinix.app.data

/** One row of table `audio_files`: a file of a book, where it starts within the book. */
data class AudioFileEntity(
    val bookKey: String,
    val relPath: String,
    val uri: String,
    val order: Int,
    val size: Long,
    val durationSec: Double,
    val startOffsetSec: Double,
    val chaptersJson: String = "[]",
    val title: String? = null,
    val mtime: Long,
    val tagsJson: String = "{}",
    val hasCover: Boolean = false,
    val codec: String? = null,
    val bitrate: Int? = null,
)
