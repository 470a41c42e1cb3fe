/*
 * Declares the reads and writes for a listener's marks in one library. These are flows that follow
 * a whole table or one book, one-off suspend reads, and writes that carry a time. Because it
 * extends StopStore, the same object also serves as a stop store.
 */
package galvinix.app.library

import galvinix.app.data.BookmarkEntity
import galvinix.app.data.OwnRatingEntity
import galvinix.app.data.ProgressEntity
import galvinix.app.data.ReadMarkEntity
import galvinix.app.data.StopEntity
import galvinix.app.playback.StopStore
import kotlinx.coroutines.flow.Flow

/**
 * What a listener leaves in a library's books: progress, read marks, own ratings, stops and
 * bookmarks. They are kept on this device by book key, for a shared library too.
 */
interface LibraryMarks : StopStore {
    fun allProgress(): Flow<List<ProgressEntity>>

    suspend fun progressOnce(bookKey: String): ProgressEntity?

    fun readMarks(): Flow<List<ReadMarkEntity>>

    fun readMark(bookKey: String): Flow<ReadMarkEntity?>

    suspend fun markRead(bookKey: String, deviceId: String, at: Long)

    /**
     * Unmarking takes a time as well, like deleteStop, deleteBookmark and setBookmarkNote, so
     * removals are dated too.
     */
    suspend fun unmarkRead(bookKey: String, at: Long)

    fun ownRatings(): Flow<List<OwnRatingEntity>>

    /**
     * As OwnRatingEntity defines it, 0 stars means no rating.
     */
    suspend fun ownRatingOnce(bookKey: String): OwnRatingEntity?

    suspend fun setOwnRating(bookKey: String, stars: Int, at: Long = System.currentTimeMillis())

    fun stops(bookKey: String): Flow<List<StopEntity>>

    suspend fun deleteStop(id: Long, at: Long)

    fun allBookmarks(): Flow<List<BookmarkEntity>>

    suspend fun bookmarksOnce(bookKey: String): List<BookmarkEntity>

    suspend fun addBookmark(bookmark: BookmarkEntity): Long

    suspend fun deleteBookmark(id: Long, at: Long)

    suspend fun setBookmarkNote(id: Long, note: String?, at: Long)
}
