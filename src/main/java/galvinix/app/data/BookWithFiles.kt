package galvinix.app.data

/** A book with its audio files. */
data class BookWithFiles(val book: BookEntity, val files: List<AudioFileEntity>) {
    val orderedFiles: List<AudioFileEntity> get() = files.sortedBy { it.order }
}
