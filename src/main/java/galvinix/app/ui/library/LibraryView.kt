/*
 * Holds the library's ordering choices and the rules around them. LibraryView.parse restores a
 * stored view and falls back to TITLE; LibraryOrder answers a tap on a view. Tapping the current
 * view only flips its direction. From ADDED, tapping TITLE gives TITLE ascending, while tapping
 * ADDED from elsewhere gives ADDED descending. distinctBooks counts a book that sits in both the
 * recent section and the main list only once.
 */
package galvinix.app.ui.library

/** How the library list is ordered: by title, by author (one section each), or by when added. */
enum class LibraryView {
    TITLE,
    AUTHOR,
    ADDED,
    ;

    companion object {
        /** The view with this name, or TITLE. */
        fun parse(name: String?): LibraryView = entries.firstOrNull { it.name == name } ?: TITLE
    }
}

/** What a section of the library list holds. */
enum class SectionKind { RECENT, ALL, AUTHOR, UNKNOWN_AUTHOR }

/** The order taps and the number of recent books. */
object LibraryOrder {
    /** The most recent books that the list can show on top. */
    const val MAX_RECENT = 10

    /** Books listed, each counted once however many sections hold it. */
    fun distinctBooks(sections: List<LibraryRows.Section>): Int =
        sections.flatMap { s -> s.rows.map { it.book.bookKey } }.toSet().size

    /**
     * The view and direction after [tapped] is tapped: the same view turns its direction round,
     * another starts newest first when it is ADDED and A to Z otherwise.
     */
    fun tap(current: LibraryView, descending: Boolean, tapped: LibraryView): Pair<LibraryView, Boolean> =
        if (tapped == current) current to !descending else tapped to (tapped == LibraryView.ADDED)

    /** Recent books shown, 0 (none) to [MAX_RECENT]. */
    fun clampRecent(n: Int): Int = n.coerceIn(0, MAX_RECENT)
}
