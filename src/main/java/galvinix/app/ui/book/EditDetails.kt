/*
 * Turns a book into form fields and turns a sent form back into a custom Candidate. Both are
 * normalized the same way so that they can be compared. Name lists are split on commas, semicolons
 * and ampersands and rejoined with ", ".
 */
package galvinix.app.ui.book

import galvinix.app.data.BookEntity
import galvinix.core.model.Candidate

/** A user's own details of a book: the form's fields, and the identity they make. */
object EditDetails {
    /** The form's fields: name lists joined by ", ", missing values empty. */
    data class Details(val title: String, val authors: String, val narrators: String, val series: String, val sequence: String, val year: String)

    /** What a user sent. */
    class Form(val title: String, val authors: String, val narrators: String, val series: String, val sequence: String, val year: String)

    fun of(book: BookEntity): Details = Details(
        book.title, book.authorList.joinToString(", "), book.narratorList.joinToString(", "),
        book.series.orEmpty(), book.sequence.orEmpty(), book.year.orEmpty(),
    )

    /** The identity the form gives the book; null when the title is blank or the year is not four digits. */
    fun candidate(book: BookEntity, form: Form): Candidate? {
        /**
         * Cleaning first means a title of spaces alone counts as blank.
         */
        val d = clean(form)
        /**
         * An empty year is allowed; any other year must be exactly four digits, so "99" or "1999a"
         * rejects the form.
         */
        if (d.title.isEmpty() || !(d.year.isEmpty() || YEAR.matches(d.year))) return null
        /**
         * Subtitle, language and form are kept from the book, since the form has no fields for
         * them.
         */
        return Candidate(
            d.title, book.subtitle, names(d.authors), names(d.narrators), d.series.ifEmpty { null }, d.sequence.ifEmpty { null },
            d.year.ifEmpty { null }, book.language, form = book.form, source = "custom", reason = "",
        )
    }

    /** Whether the form says anything else than the book's details. */
    fun changed(book: BookEntity, form: Form): Boolean = clean(form) != of(book)

    /**
     * Trims every field and normalizes the name lists, so "Ann & Bo;Cy" becomes "Ann, Bo, Cy".
     */
    private fun clean(form: Form) = Details(
        form.title.trim(), names(form.authors).joinToString(", "), names(form.narrators).joinToString(", "),
        form.series.trim(), form.sequence.trim(), form.year.trim(),
    )

    /**
     * Empty pieces are dropped, so "Ann,," yields one name.
     */
    private fun names(text: String): List<String> = text.split(',', ';', '&').map(String::trim).filter(String::isNotEmpty)

    private val YEAR = Regex("\\d{4}")
}
