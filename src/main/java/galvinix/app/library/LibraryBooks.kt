/*
 * Reads a library's books and ratings, either as flows that follow changes or as one-off suspend
 * reads.
 */
package galvinix.app.library

import galvinix.app.data.BookEntity
import galvinix.app.data.BookWithFiles
import galvinix.app.data.RatingEntity
import kotlinx.coroutines.flow.Flow

/** The books of a library, with their files and the ratings found for them. */
interface LibraryBooks {
    fun books(): Flow<List<BookEntity>>

    /**
     * NoteBook.find reads a null result as the book being absent from this library.
     */
    suspend fun bookOnce(bookKey: String): BookWithFiles?

    suspend fun booksWithFilesOnce(): List<BookWithFiles>

    fun ratings(): Flow<List<RatingEntity>>

    fun rating(bookKey: String): Flow<RatingEntity?>
}
