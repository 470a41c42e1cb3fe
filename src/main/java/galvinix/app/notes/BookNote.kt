package galvinix.app.notes

/**
 * A note the user wrote about a book, with the book's title and authors as they were when it was
 * written. [uid] names it across devices; [deviceId] is the device that wrote it.
 */
data class BookNote(
    val uid: String,
    val bookKey: String,
    val bookTitle: String,
    val bookAuthors: String,
    val title: String,
    val text: String,
    val createdAt: Long,
    val changedAt: Long,
    val deviceId: String,
)
