/*
 * Defines what every library offers: its id, an optional name, its books, this device's marks in
 * it, an editor where it can be edited, and the store the player uses. LocalLibrary implements it
 * with one repository.
 */
package galvinix.app.library

import galvinix.app.data.LibraryRepository
import galvinix.app.playback.PlayerStore
import kotlinx.coroutines.flow.StateFlow

/** A library the program shows and plays: this computer's own, or one another copy shares. */
interface Library {
    val id: LibraryId

    /** The name its sharer gives it; null for this computer's own. */
    val name: StateFlow<String>?

    val books: LibraryBooks

    /** This device's progress, read marks, own ratings, stops and bookmarks in it. */
    val marks: LibraryMarks

    /** What edits its books; only this computer's own library is edited here. */
    val editor: LibraryRepository?

    /** Where the player reads its books and keeps their progress. */
    fun playerStore(): PlayerStore
}
