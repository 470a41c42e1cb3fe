package galvinix.app.library

/** A book by its key in a given library. */
data class BookRef(val library: LibraryId, val key: String, val title: String? = null)
