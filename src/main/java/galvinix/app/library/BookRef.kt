package galvinix.app.library

/** A book in a library, by its key; [title] only tells what the book is called, when known. */
data class BookRef(
    val library: LibraryId,
    val key: String,
    val title: String? = null,
)
