package galvinix.app.data

import androidx.room.Embedded
import androidx.room.Relation

/** A book with its audio files. */
data class BookWithFiles(
    @Embedded val book: BookEntity,
    @Relation(parentColumn = "bookKey", entityColumn = "bookKey") val files: List<AudioFileEntity>,
) {
    /** The files in play order. */
    val orderedFiles: List<AudioFileEntity> get() = files.sortedBy { it.order }
}
