package galvinix.app.data

import galvinix.core.model.Candidate
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.flow.Flow

/**
 * The library as the program uses it: folders, books and their files, and the marks a listener
 * leaves (progress, stops, bookmarks, read marks, confirmations). Deleting a mark that sync
 * carries leaves a tombstone; [bookmarksChanged] and [notesChanged] run after every bookmark or
 * note write.
 */
class LibraryRepository(
    private val dao: LibraryDao,
    private val bookmarksChanged: () -> Unit = {},
    private val notesChanged: () -> Unit = {},
) {
    // ---- library folders

    fun roots(): Flow<List<RootEntity>> = dao.roots()

    suspend fun root(id: Long): RootEntity? = dao.root(id)

    /** Adds a library folder by its `file:` URI; a folder already known keeps its id. */
    suspend fun addRoot(treeUri: String, displayName: String): Long =
        dao.rootByUri(treeUri)?.id ?: dao.insertRoot(RootEntity(treeUri = treeUri, displayName = displayName))

    /**
     * Removes a library folder with its books, their files, covers and cover choices, and gives
     * the covers removed (their image files are the caller's). Marks keyed by book stay: they
     * come back with the folder.
     */
    suspend fun removeRoot(id: Long): List<CoverEntity> = dao.removeRoot(id)

    // ---- books

    fun books(): Flow<List<BookEntity>> = dao.books()

    suspend fun bookOnce(bookKey: String): BookWithFiles? = dao.bookWithFiles(bookKey)

    suspend fun booksWithFilesOnce(): List<BookWithFiles> = dao.booksWithFiles()

    /**
     * Stores one scan of a folder: its books with their files replaced. A book keeps the time it
     * was first added; the folder's books that this scan did not see are dropped.
     */
    suspend fun upsertScan(rootId: Long, books: List<BookWithFiles>) {
        val now = System.currentTimeMillis()
        val stored = books.map { scanned ->
            val added = dao.bookOnce(scanned.book.bookKey)?.addedAt?.takeIf { it > 0 } ?: now
            scanned.book.copy(rootId = rootId, lastSeenAt = now, addedAt = added)
        }
        dao.storeScan(rootId, stored, books.flatMap { it.files }, now)
    }

    // ---- progress

    suspend fun saveProgress(progress: ProgressEntity) = dao.upsertProgress(progress)

    suspend fun progressOnce(bookKey: String): ProgressEntity? = dao.progressOnce(bookKey)

    fun allProgress(): Flow<List<ProgressEntity>> = dao.allProgress()

    // ---- read marks

    fun readMarks(): Flow<List<ReadMarkEntity>> = dao.readMarks()

    fun readMark(bookKey: String): Flow<ReadMarkEntity?> = dao.readMark(bookKey)

    suspend fun markRead(bookKey: String, deviceId: String, at: Long) {
        dao.upsertReadMark(ReadMarkEntity(bookKey, at, deviceId))
        dao.deleteTombstone(READ, bookKey)
    }

    suspend fun unmarkRead(bookKey: String, at: Long) {
        dao.deleteReadMark(bookKey)
        dao.upsertTombstone(SyncTombstoneEntity(READ, bookKey, at))
    }

    // ---- stops

    fun stops(bookKey: String): Flow<List<StopEntity>> = dao.stops(bookKey)

    suspend fun addStop(stop: StopEntity): Long = dao.insertStop(stop)

    suspend fun deleteStop(id: Long, at: Long) {
        val stop = dao.stopOnce(id) ?: return
        dao.deleteStop(id)
        dao.upsertTombstone(SyncTombstoneEntity(STOP, stopId(stop), at))
    }

    // ---- bookmarks

    suspend fun bookmarkOnce(id: Long): BookmarkEntity? = dao.bookmarkOnce(id)

    suspend fun bookmarksOnce(bookKey: String): List<BookmarkEntity> = dao.bookmarksOnce(bookKey)

    fun allBookmarks(): Flow<List<BookmarkEntity>> = dao.allBookmarks()

    /** Stores a new bookmark; one without a [BookmarkEntity.uid] gets one, so sync can name it. */
    suspend fun addBookmark(bookmark: BookmarkEntity): Long =
        dao.insertBookmark(bookmark.copy(uid = bookmark.uid.ifBlank { UUID.randomUUID().toString() }))
            .also { bookmarksChanged() }

    suspend fun deleteBookmark(id: Long, at: Long) {
        val mark = dao.bookmarkOnce(id) ?: return
        dao.deleteBookmark(id)
        if (mark.uid.isNotBlank()) dao.upsertTombstone(SyncTombstoneEntity(BOOKMARK, mark.uid, at))
        bookmarksChanged()
    }

    suspend fun setBookmarkNote(id: Long, note: String?, at: Long) {
        dao.setBookmarkNote(id, note, at)
        bookmarksChanged()
    }

    // ---- confirmed identities

    fun confirmation(bookKey: String): Flow<ConfirmationEntity?> = dao.confirmation(bookKey)

    fun confirmations(): Flow<List<ConfirmationEntity>> = dao.confirmations()

    suspend fun confirmationsOnce(): List<ConfirmationEntity> = dao.confirmationsOnce()

    /** Keeps [candidate] as the book's identity: rescans keep it, and the book shows it now. */
    suspend fun confirm(book: BookEntity, candidate: Candidate, deviceId: String) {
        val c = candidate
        val authors = BookEntity.names(c.authors)
        val narrators = BookEntity.names(c.narrators)
        val language = c.language ?: book.language
        dao.upsertConfirmation(
            ConfirmationEntity(
                book.bookKey, c.title, c.subtitle, authors, narrators, c.series, c.sequence, c.year, language,
                c.description, c.form, c.url, c.source, System.currentTimeMillis(), deviceId, c.imageUrl,
            ),
        )
        dao.deleteTombstone(CONFIRMATION, book.bookKey)
        dao.updateBook(
            book.copy(
                title = c.title, subtitle = c.subtitle, authors = authors, narrators = narrators, series = c.series,
                sequence = c.sequence, year = c.year, language = language, form = c.form, identified = true,
                confidence = CONFIRMED,
            ),
        )
    }

    /** Drops the book's confirmed identity; the next scan identifies it afresh. */
    suspend fun forgetConfirmation(book: BookEntity) {
        dao.deleteConfirmation(book.bookKey)
        dao.upsertTombstone(SyncTombstoneEntity(CONFIRMATION, book.bookKey, System.currentTimeMillis()))
    }

    // ---- other devices and listening time

    fun syncDevices(): Flow<List<SyncDeviceEntity>> = dao.syncDevices()

    /** Adds listening time to [day] of this device. */
    suspend fun addListening(day: LocalDate, ms: Long) = dao.addListening(LOCAL_DEVICE, day.toString(), ms)

    companion object {
        /** The confidence of a book whose identity a user confirmed. */
        const val CONFIRMED = "confirmed"

        /** The device of this program's own rows in `listening_days`. */
        const val LOCAL_DEVICE = ""

        // Kinds of sync tombstones.
        const val READ = "read"
        const val STOP = "stop"
        const val BOOKMARK = "bookmark"
        const val CONFIRMATION = "confirmation"

        /** A stop's name across devices (stops have no uid): who made it, for which book, when. */
        fun stopId(stop: StopEntity): String = "${stop.deviceId}/${stop.bookKey}/${stop.at}"
    }
}
