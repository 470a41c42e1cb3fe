/*
 * Drives the questions a new library asks. Adding a first folder moves the state from NONE to
 * WAITING. settle then moves it to ASKING once the work is idle and a question is open, and back
 * to NONE when no question is left. Pending questions count identified books that lack a cover or
 * a description. While the state is not NONE, holdsDownloads keeps automatic downloads back.
 */
package galvinix.app.library

import galvinix.app.data.BookEntity
import galvinix.app.ui.TextSource

/** The rules of the questions a library gets once its first folder is in. */
object NewLibraryQuestions {
    /** The stored state; an unknown or missing name is [NewLibraryState.NONE]. */
    fun parse(stored: String?): NewLibraryState = NewLibraryState.entries.find { it.name == stored } ?: NewLibraryState.NONE

    /** The stored answered kinds; unknown names are dropped. */
    fun parseKinds(stored: List<String>): Set<DownloadQuestion.Kind> =
        stored.mapNotNull { name -> DownloadQuestion.Kind.entries.find { it.name == name } }.toSet()

    /** A first folder added to an empty library starts the wait for its questions. */
    fun onFolderAdded(current: NewLibraryState, before: Int): NewLibraryState =
        if (before == 0) NewLibraryState.WAITING else current

    /**
     * The state once the work is [busy] or not: a finished wait asks when a question is pending,
     * and asking ends when none is left. Applying it twice gives the same state.
     */
    fun settle(current: NewLibraryState, busy: Boolean, books: List<BookEntity>, answered: Set<DownloadQuestion.Kind>): NewLibraryState {
        val open = pending(books, answered).isNotEmpty()
        return when (current) {
            // Example: waiting with the work done, 3 identified books without coverUri and covers
            // not yet answered gives ASKING. With both kinds answered it gives NONE.
            NewLibraryState.WAITING -> if (busy) current else if (open) NewLibraryState.ASKING else NewLibraryState.NONE
            NewLibraryState.ASKING -> if (open) current else NewLibraryState.NONE
            // settle never changes NONE; only onFolderAdded leaves it.
            NewLibraryState.NONE -> current
        }
    }

    /** The questions not yet [answered], covers first: each while some identified book lacks what it offers. */
    fun pending(books: List<BookEntity>, answered: Set<DownloadQuestion.Kind>): List<DownloadQuestion> {
        // Unidentified books never count, so a library of only unidentified books asks nothing.
        val known = books.filter { it.identified }
        return listOf(
            DownloadQuestion(DownloadQuestion.Kind.COVERS, known.count { it.coverUri == null }),
            DownloadQuestion(DownloadQuestion.Kind.DESCRIPTIONS, known.count { it.description.isNullOrBlank() }),
        ).filter { it.count > 0 && it.kind !in answered }
    }

    /** Automatic downloads wait while the questions are not settled. */
    fun holdsDownloads(state: NewLibraryState): Boolean = state != NewLibraryState.NONE

    /**
     * The text key is built from the kind: COVERS gives new_library_covers_title.
     */
    fun title(q: DownloadQuestion, t: TextSource): String = t.text("new_library_${q.kind.name.lowercase()}_title")

    fun body(q: DownloadQuestion, t: TextSource): String = t.plural("new_library_${q.kind.name.lowercase()}_body", q.count, q.count)
}
