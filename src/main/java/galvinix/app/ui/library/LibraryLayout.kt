/*
 * Turns the stored layout choices into what the library list draws. The parse functions turn a
 * stored name back into an enum, and resolve picks a Resolved from the window's orientation.
 * NotePane.place then reads that Resolved to decide where notes open.
 */
package galvinix.app.ui.library

/** The library's layout in a wide window. */
enum class LandscapeLayout {
    BOOK,
    BOOK_WIDE,
    CARDS,
    ;

    companion object {
        val DEFAULT = BOOK

        /**
         * A null or unknown stored name falls back to DEFAULT, so an old setting still gives a
         * layout.
         */
        fun parse(name: String?): LandscapeLayout = entries.firstOrNull { it.name == name } ?: DEFAULT
    }
}

/** The library's layout in a narrow window. */
enum class PortraitLayout {
    ROWS,
    CARDS,
    COVERS,
    ;

    companion object {
        val DEFAULT = ROWS

        fun parse(name: String?): PortraitLayout = entries.firstOrNull { it.name == name } ?: DEFAULT
    }
}

/** What shows beside the list: nothing, or the selected book. */
enum class Pane { NONE, BOOK }

/** Turns the chosen layouts into what the list draws. */
object LibraryLayout {
    /** Columns a card grid may have. */
    val CARD_COLUMNS: IntRange = 2..8

    /**
     * Out-of-range counts move to the nearest end: 12 gives 8, and 1 gives 2.
     */
    fun clampCardColumns(n: Int): Int = n.coerceIn(CARD_COLUMNS)

    enum class Style { ROWS, CARDS, COVERS }

    /**
     * The list's [style] and [columns], the [pane] beside it, the share of the width the list
     * takes, and whether the book page has two columns.
     */
    data class Resolved(
        val style: Style,
        val columns: Int,
        val pane: Pane,
        val listFraction: Float,
        val twoColumnBook: Boolean,
    )

    /** The layout for a window; the desktop always passes [narrow] as true. */
    fun resolve(narrow: Boolean, landscape: Boolean, portrait: PortraitLayout, landscapeOpt: LandscapeLayout, columns: Int): Resolved =
        if (landscape) {
            /**
             * Only the landscape option is read here. The list takes 0.375 of the width beside the
             * book pane, or 0.3 when the book page has two columns.
             */
            when (landscapeOpt) {
                LandscapeLayout.BOOK -> Resolved(Style.ROWS, 1, Pane.BOOK, 0.375f, false)
                LandscapeLayout.BOOK_WIDE -> Resolved(Style.ROWS, 1, Pane.BOOK, 0.3f, true)
                LandscapeLayout.CARDS -> Resolved(Style.CARDS, clampCardColumns(columns), Pane.NONE, 1f, false)
            }
        } else {
            // Portrait layouts never show a side pane and use fixed column counts, whatever
            // columns says.
            when (portrait) {
                PortraitLayout.ROWS -> Resolved(Style.ROWS, 1, Pane.NONE, 1f, false)
                PortraitLayout.CARDS -> Resolved(Style.CARDS, 2, Pane.NONE, 1f, false)
                PortraitLayout.COVERS -> Resolved(Style.COVERS, 3, Pane.NONE, 1f, false)
            }
        }
}

/** Where notes are opened from: beside the list, or on the book page. */
enum class NoteHost { BESIDE_LIST, BOOK_PAGE }

/** Where a book's notes show in a layout. */
object NotePane {
    enum class Place { OWN_SCREEN, SIDE_PANE, BOOK_COLUMN }

    /**
     * The side pane is used only when notes are opened beside the list and the layout has a book
     * pane. For example, BOOK opened from the book page gives OWN_SCREEN, because its book page
     * has one column.
     */
    fun place(lay: LibraryLayout.Resolved, host: NoteHost): Place = when {
        host == NoteHost.BESIDE_LIST && lay.pane == Pane.BOOK -> Place.SIDE_PANE
        host == NoteHost.BOOK_PAGE && lay.twoColumnBook -> Place.BOOK_COLUMN
        else -> Place.OWN_SCREEN
    }
}
