package galvinix.app.descriptions

import galvinix.app.covers.CoverBackfill
import galvinix.app.data.BookEntity
import galvinix.app.data.DescriptionChoiceEntity
import galvinix.app.data.DescriptionEntity

/** Which books want a description from online, and how one is stored. */
object DescriptionPolicy {
    /** The search text for a book's description: its title and first author, as for its cover. */
    fun query(book: BookEntity): String = CoverBackfill.query(book)

    /** Whether a book has no description at all (none in its files, none stored) and its user has not chosen none. */
    fun wants(book: BookEntity, rows: List<DescriptionEntity>, choice: DescriptionChoiceEntity?): Boolean =
        book.fileDescription.isNullOrBlank() && rows.isEmpty() && choice?.kind != "none"

    /** A downloaded description of the book [bookKey], added now. */
    fun row(bookKey: String, text: String, source: String?, language: String?, pageUrl: String?): DescriptionEntity =
        DescriptionEntity(0, bookKey, "downloaded", text, source, language, pageUrl, System.currentTimeMillis())
}
