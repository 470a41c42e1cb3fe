/*
 * Adapts one LibraryRepository to Library. The same repository object serves as books, marks,
 * editor and player store, so all of them work on the same data.
 */
package galvinix.app.library

import galvinix.app.data.LibraryRepository
import galvinix.app.playback.PlayerStore
import kotlinx.coroutines.flow.StateFlow

/** This computer's own library: its repository holds the books, the marks and the edits. */
class LocalLibrary(private val repo: LibraryRepository) : Library {
    override val id = LibraryId.LOCAL
    override val name: StateFlow<String>? = null
    override val books: LibraryBooks = repo
    override val marks: LibraryMarks = repo
    override val editor: LibraryRepository = repo

    override fun playerStore(): PlayerStore = repo
}
