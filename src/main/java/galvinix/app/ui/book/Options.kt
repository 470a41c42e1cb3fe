/*
 * Builds the choice lists of a book's description and cover pickers and finds which entry is
 * selected. Each option carries a (kind, ref) pair in the form a choice is stored. Selection
 * compares that pair with the stored or shown one, so these pairs must match the saved values.
 */
package galvinix.app.ui.book

import galvinix.app.covers.CoverPolicy
import galvinix.app.data.BookEntity
import galvinix.app.data.CoverChoiceEntity
import galvinix.app.data.CoverEntity
import galvinix.app.data.DescriptionEntity
import galvinix.app.data.DescriptionResolver
import galvinix.app.data.FolderImage
import java.nio.file.Path

/** The descriptions a user can choose for a book; [choice] is the kind and ref the choice is stored as. */
sealed class DescriptionOption {
    /**
     * Identifies an option within its list, for example "saved:7" for row 7.
     */
    abstract val tag: String
    /**
     * Compared with the shown description's kind and ref to find the selected option.
     */
    abstract val choice: Pair<String, String?>

    data class Saved(val row: DescriptionEntity) : DescriptionOption() {
        override val tag get() = "saved:${row.id}"
        // A downloaded row is referred to by its id as a string.
        override val choice get() = "downloaded" to row.id.toString()
    }

    data class Files(val text: String) : DescriptionOption() {
        override val tag get() = "files"
        /**
         * Text from the book's files needs no ref.
         */
        override val choice get() = "files" to null
    }

    /** The user's own text, once there is one. */
    data class Custom(val row: DescriptionEntity?) : DescriptionOption() {
        override val tag get() = "custom"
        /**
         * Without a custom row yet, the pair is ("custom", null).
         */
        override val choice get() = "custom" to row?.id?.toString()
    }

    object None : DescriptionOption() {
        override val tag get() = "none"
        override val choice get() = "none" to null
    }

    /**
     * Custom is always offered, holding the last custom row or none. A blank file description adds
     * no Files entry, and downloaded rows added at the same time are ordered by id. When nothing
     * is shown, None is selected; a shown pair that matches no option gives null.
     */
    companion object {
        /** The files' text, the downloaded ones newest first, the user's own, and none. */
        fun options(fileDescription: String?, rows: List<DescriptionEntity>): List<DescriptionOption> =
            listOfNotNull(fileDescription?.takeIf(String::isNotBlank)?.let(::Files)) +
                rows.filter { it.kind == "downloaded" }.sortedWith(compareByDescending<DescriptionEntity> { it.addedAt }.thenByDescending { it.id }).map(::Saved) +
                Custom(rows.lastOrNull { it.kind == "custom" }) + None

        /** The option [shown]; none when nothing is shown. */
        fun selected(options: List<DescriptionOption>, shown: DescriptionResolver.Shown?): DescriptionOption? =
            if (shown == null) None else options.firstOrNull { it.choice == shown.kind to shown.ref }
    }
}

/** The covers a user can choose for a book; [choice] is the kind and ref the choice is stored as; [shown] is the one the book shows now. */
sealed class CoverOption {
    abstract val choice: Pair<String, String?>
    /**
     * Only Folder and Stored can be shown; Pending and None never are.
     */
    open val shown: Boolean get() = false

    data class Folder(val image: FolderImage, override val shown: Boolean = false) : CoverOption() {
        /**
         * Folder pictures are referred to by their relPath.
         */
        override val choice get() = "folder" to image.relPath
    }

    data class Stored(val cover: CoverEntity, override val shown: Boolean = false) : CoverOption() {
        /**
         * Stored covers are referred to by their id as a string.
         */
        override val choice get() = "cover" to cover.id.toString()
    }

    /** A picture still downloading: it cannot be chosen yet. */
    data class Pending(val image: CoverPolicy.Image) : CoverOption() {
        /**
         * Keyed by the download url; selected skips Pending options, so a stored choice never
         * matches one.
         */
        override val choice get() = "pending" to image.url
    }

    object None : CoverOption() {
        override val choice get() = "none" to null
    }

    /**
     * Stored covers sort embedded first, because false orders before true, then by addedAt and id,
     * both descending. A stored cover is shown when its path's URI equals the book's cover URI,
     * and a path that cannot be parsed counts as not shown. A stored choice that matches no option
     * gives null, with no fallback.
     */
    companion object {
        /** The folder's pictures, the stored ones (embedded first, then the newest), the [pending] ones, and none. */
        fun options(book: BookEntity, stored: List<CoverEntity>, pending: List<CoverPolicy.Image> = emptyList()): List<CoverOption> =
            book.folderImages.map { Folder(it, it.uri == book.coverUri) } +
                stored.sortedWith(compareBy<CoverEntity> { it.kind != "embedded" }.thenByDescending { it.addedAt }.thenByDescending { it.id })
                    .map { Stored(it, runCatching { Path.of(it.path).toUri().toString() == book.coverUri }.getOrDefault(false)) } +
                pending.map(::Pending) + None

        /** The option [choice] names; without a choice, the one the book shows, or none. */
        fun selected(options: List<CoverOption>, choice: CoverChoiceEntity?): CoverOption? =
            if (choice != null) options.firstOrNull { it !is Pending && it.choice == choice.kind to choice.ref }
            else options.firstOrNull { it.shown } ?: None
    }
}
