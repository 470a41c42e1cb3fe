package galvinix.app.ratings

import galvinix.app.data.BookEntity
import galvinix.app.data.RatingEntity

/**
 * Which books want their rating looked up. A stored rating row is one of: found (an average), nothing
 * found (no average, the [RatingEntity.source] asked), removed by the user (no average, no source).
 */
object RatingPolicy {
    /** Whether the book has no rating row for its present title and authors (it was never looked up, or identified anew since). */
    fun lacks(book: BookEntity, rating: RatingEntity?): Boolean =
        rating == null || rating.title != book.title || rating.authors != book.authors

    /** The row of a rating its user removed: it stays removed until the book's identity changes. */
    fun removed(book: BookEntity, now: Long): RatingEntity =
        RatingEntity(book.bookKey, null, 0, null, null, book.title, book.authors, now)
}
