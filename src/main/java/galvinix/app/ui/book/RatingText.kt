/*
 * Turns a book's stored online rating and the user's own score into the book page's rating texts
 * and button keys. A missing rating or average leads to a fallback text or to null.
 */
package galvinix.app.ui.book

import galvinix.app.data.BookEntity
import galvinix.app.data.RatingEntity
import galvinix.app.ui.TextSource
import java.util.Locale

/** The texts of a book's rating: the one found online (see [galvinix.app.ratings.RatingPolicy]) and its user's own. */
object RatingText {
    /** The found rating, with the title it was found under when that is another; null when none was found. */
    fun line(book: BookEntity, rating: RatingEntity?, t: TextSource): String? {
        val average = rating?.average ?: return null
        // The average shows with one decimal, so 3.84 gives "3.8", and the count both picks the
        // plural form and fills it.
        val line = t.text("book_rating_line", "%.1f".format(Locale.ROOT, average), t.plural("book_rating_count", rating.count, rating.count), rating.source.orEmpty())
        // Added only when the rating was found under a different title, with a leading space.
        val foundAs = rating.foundTitle?.takeIf { it != book.title }?.let { " " + t.text("book_rating_as", it) }
        return line + foundAs.orEmpty()
    }

    fun url(book: BookEntity, rating: RatingEntity?): String? = rating?.pageUrl

    /**
     * Null and 0 both mean there is no own rating.
     */
    fun ownLine(own: Int?, t: TextSource): String? = own?.takeIf { it > 0 }?.let { t.text("book_rating_own", it) }

    fun state(book: BookEntity, rating: RatingEntity?, t: TextSource): String = when {
        // The order matters: no row comes first, then a found average, then a row without a
        // source, and last a row with a source but no average.
        rating == null -> t.text("book_rating_state_none")
        rating.average != null -> t.text("book_rating_state_found", rating.source.orEmpty())
        rating.source == null -> t.text("book_rating_state_removed")
        else -> t.text("book_rating_state_nothing")
    }

    /** The text keys of the look-up button ([ok]) and of the remove button, if any. */
    data class Ask(val ok: String?, val remove: String?)

    /**
     * Removing is offered only when an average is shown.
     */
    fun ask(book: BookEntity, rating: RatingEntity?): Ask =
        if (rating?.average != null) Ask("book_rating_look_again", "book_rating_remove") else Ask("book_rating_look_up", null)
}
