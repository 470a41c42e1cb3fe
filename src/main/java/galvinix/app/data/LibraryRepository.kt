/*
 * Wraps a LibraryDao behind the library, mark and player interfaces, mostly passing calls through
 * and adding the rules the dao calls alone do not keep. Each book row caches a cover URI and a
 * description that are derived from other rows, so every write that touches covers, cover choices,
 * descriptions, description choices or the book's language ends by recomputing that cache.
 * Deleting a synced mark writes a tombstone keyed by kind and id, and making the same mark again
 * deletes that tombstone. Bookmark and note writes end by calling the injected callbacks, and
 * backups restore whole tables and then rebuild every book's cached cover and description.
 */
package galvinix.app.data

import galvinix.app.library.LibraryBooks
import galvinix.app.library.LibraryMarks
import galvinix.app.notes.BookNote
import galvinix.app.playback.PlayerStore
import galvinix.core.model.Candidate
import java.nio.file.Path
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The library as the program uses it: folders, books and their files, the marks a listener
 * leaves (progress, stops, bookmarks, read marks, confirmations, own ratings), and the covers,
 * descriptions and ratings found for books. A book row caches the cover and description it shows,
 * worked out from the stored ones and the user's choice. Deleting a mark that sync carries leaves
 * a tombstone; [bookmarksChanged] and [notesChanged] run after every bookmark or note write.
 */
class LibraryRepository(
    private val dao: LibraryDao,
    private val bookmarksChanged: () -> Unit = {},
    private val notesChanged: () -> Unit = {},
) : LibraryBooks, LibraryMarks, PlayerStore {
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

    override fun books(): Flow<List<BookEntity>> = dao.books()

    override suspend fun bookOnce(bookKey: String): BookWithFiles? = dao.bookWithFiles(bookKey)

    override suspend fun booksWithFilesOnce(): List<BookWithFiles> = dao.booksWithFiles()

    /**
     * Stores one scan of a folder: its books with their files replaced. A book keeps the time it
     * was first added and the cover and description chosen for it; the folder's books that this
     * scan did not see are dropped.
     */
    suspend fun upsertScan(rootId: Long, books: List<BookWithFiles>) {
        // One timestamp serves the whole scan: every stored book gets it as lastSeenAt, new books
        // get it as addedAt, and storeScan receives it too.
        val now = System.currentTimeMillis()
        val stored = books.map { scanned ->
            val key = scanned.book.bookKey
            // A stored addedAt of 0 or less counts as unset; for example, a stored 0 becomes now,
            // while a stored 1700 is kept.
            val added = dao.bookOnce(key)?.addedAt?.takeIf { it > 0 } ?: now
            // The scanning folder's id overrides whatever rootId the scanned row carried.
            val book = scanned.book.copy(rootId = rootId, lastSeenAt = now, addedAt = added)
            // The cached columns are worked out from this copied row by the same rules
            // refreshCover and refreshDescription use, reading the stored covers, descriptions and
            // choices by book key.
            book.copy(
                description = shownDescription(book),
                coverUri = coverUri(book, dao.coversOnce(key), dao.coverChoiceOnce(key)),
            )
        }
        // The files come from the input as scanned, all books' files flattened into one list.
        dao.storeScan(rootId, stored, books.flatMap { it.files }, now)
    }

    // ---- progress

    override suspend fun saveProgress(progress: ProgressEntity) = dao.upsertProgress(progress)

    override suspend fun progressOnce(bookKey: String): ProgressEntity? = dao.progressOnce(bookKey)

    override fun allProgress(): Flow<List<ProgressEntity>> = dao.allProgress()

    // ---- read marks

    override fun readMarks(): Flow<List<ReadMarkEntity>> = dao.readMarks()

    override fun readMark(bookKey: String): Flow<ReadMarkEntity?> = dao.readMark(bookKey)

    // The tombstone is lifted after the mark is written, so a book marked read again is no longer
    // reported to sync as unmarked.
    override suspend fun markRead(bookKey: String, deviceId: String, at: Long) {
        dao.upsertReadMark(ReadMarkEntity(bookKey, at, deviceId))
        dao.deleteTombstone(READ, bookKey)
    }

    // The tombstone carries the caller's time [at], not the current clock.
    override suspend fun unmarkRead(bookKey: String, at: Long) {
        dao.deleteReadMark(bookKey)
        dao.upsertTombstone(SyncTombstoneEntity(READ, bookKey, at))
    }

    // ---- stops

    override fun stops(bookKey: String): Flow<List<StopEntity>> = dao.stops(bookKey)

    override suspend fun addStop(stop: StopEntity): Long = dao.insertStop(stop)

    // The stop must be read before it is deleted, because its tombstone id is built from its
    // deviceId, bookKey and time; an unknown id returns without a tombstone.
    override suspend fun deleteStop(id: Long, at: Long) {
        val stop = dao.stopOnce(id) ?: return
        dao.deleteStop(id)
        dao.upsertTombstone(SyncTombstoneEntity(STOP, stopId(stop), at))
    }

    // ---- bookmarks

    suspend fun bookmarkOnce(id: Long): BookmarkEntity? = dao.bookmarkOnce(id)

    override suspend fun bookmarksOnce(bookKey: String): List<BookmarkEntity> = dao.bookmarksOnce(bookKey)

    override fun allBookmarks(): Flow<List<BookmarkEntity>> = dao.allBookmarks()

    /** Stores a new bookmark; one without a [BookmarkEntity.uid] gets one, so sync can name it. */
    override suspend fun addBookmark(bookmark: BookmarkEntity): Long =
        dao.insertBookmark(bookmark.copy(uid = bookmark.uid.ifBlank { UUID.randomUUID().toString() }))
            .also { bookmarksChanged() }

    // An unknown id returns before the callback runs; a bookmark with a blank uid is deleted
    // without a tombstone, since sync has no name for it.
    override suspend fun deleteBookmark(id: Long, at: Long) {
        val mark = dao.bookmarkOnce(id) ?: return
        dao.deleteBookmark(id)
        if (mark.uid.isNotBlank()) dao.upsertTombstone(SyncTombstoneEntity(BOOKMARK, mark.uid, at))
        bookmarksChanged()
    }

    // The callback runs right after the dao call, with no check that a row matched [id].
    override suspend fun setBookmarkNote(id: Long, note: String?, at: Long) {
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
        // A candidate without a language keeps the book's current one.
        val language = c.language ?: book.language
        // The confirmation is stamped with the current clock and the confirming device.
        dao.upsertConfirmation(
            ConfirmationEntity(
                book.bookKey, c.title, c.subtitle, authors, narrators, c.series, c.sequence, c.year, language,
                c.description, c.form, c.url, c.source, System.currentTimeMillis(), deviceId, c.imageUrl,
            ),
        )
        // Lifting the tombstone means confirming again after forgetConfirmation no longer counts
        // as a delete for sync.
        dao.deleteTombstone(CONFIRMATION, book.bookKey)
        // The row is built from the caller's [book] snapshot and must be written before the
        // description refresh, which rereads the book by key and picks by its new language.
        dao.updateBook(
            book.copy(
                title = c.title, subtitle = c.subtitle, authors = authors, narrators = narrators, series = c.series,
                sequence = c.sequence, year = c.year, language = language, form = c.form, identified = true,
                confidence = CONFIRMED,
            ),
        )
        // The language picks among downloaded descriptions.
        refreshDescription(book.bookKey)
    }

    /** Stores the identities found for a book, for its user to pick from. */
    suspend fun setCandidates(bookKey: String, candidates: List<Candidate>) {
        // An unknown key stores nothing; the JSON replaces any earlier list of candidates.
        val book = dao.bookOnce(bookKey) ?: return
        dao.updateBook(book.copy(candidatesJson = BookEntity.JSON.encodeToString(candidates)))
    }

    /** Drops the book's confirmed identity; the next scan identifies it afresh. */
    suspend fun forgetConfirmation(book: BookEntity) {
        // Only the confirmation row goes; the book row keeps its confirmed fields and confidence
        // until it is written again.
        dao.deleteConfirmation(book.bookKey)
        dao.upsertTombstone(SyncTombstoneEntity(CONFIRMATION, book.bookKey, System.currentTimeMillis()))
    }

    // ---- covers

    suspend fun coversOnce(bookKey: String): List<CoverEntity> = dao.coversOnce(bookKey)

    fun allCovers(): Flow<List<CoverEntity>> = dao.allCovers()

    suspend fun coverChoiceOnce(bookKey: String): CoverChoiceEntity? = dao.coverChoiceOnce(bookKey)

    /** Stores a cover image of a book; the book shows it when the cover rule puts it first. */
    suspend fun addCover(cover: CoverEntity): Long = dao.insertCover(cover).also { refreshCover(cover.bookKey) }

    /** Chooses the cover a book shows: [kind] "folder" (ref a relPath), "cover" (ref an id) or "none". */
    suspend fun chooseCover(bookKey: String, kind: String, ref: String?) {
        // The choice is stored first, because refreshCover reads it back to update the book's
        // cached URI.
        dao.setCoverChoice(CoverChoiceEntity(bookKey, kind, ref))
        refreshCover(bookKey)
    }

    /** Removes a stored cover, and the choice of it; gives the row removed (its file is the caller's), or null. */
    suspend fun deleteCover(id: Long): CoverEntity? {
        // An unknown id returns null before anything is deleted.
        val cover = dao.coverOnce(id) ?: return null
        dao.deleteCover(id)
        val choice = dao.coverChoiceOnce(cover.bookKey)
        // Only a choice naming this very cover is dropped; a folder image or "none" choice stays.
        if (choice?.kind == "cover" && choice.ref == id.toString()) dao.deleteCoverChoice(cover.bookKey)
        // The book then falls back to the next cover in the order coverUri uses.
        refreshCover(cover.bookKey)
        return cover
    }

    // An unknown book is ignored, and the cached URI is written only when it changes.
    private suspend fun refreshCover(bookKey: String) {
        val book = dao.bookOnce(bookKey) ?: return
        val uri = coverUri(book, dao.coversOnce(bookKey), dao.coverChoiceOnce(bookKey))
        if (uri != book.coverUri) dao.setBookCover(bookKey, uri)
    }

    /**
     * The `file:` URI of the cover a book shows: the chosen one while it is there; else the folder
     * image the scan prefers, the newest picked or downloaded cover, the embedded one, or none.
     * [covers] come oldest first.
     */
    private fun coverUri(book: BookEntity, covers: List<CoverEntity>, choice: CoverChoiceEntity?): String? {
        // Path.toUri gives an absolute file URI for the stored image path.
        fun uri(cover: CoverEntity) = Path.of(cover.path).toUri().toString()
        val images = book.folderImages
        // A choice counts only while the folder image or cover it names still exists; otherwise
        // chosen is null and the defaults apply, except "none", which returns null at once and
        // skips them.
        val chosen = when (choice?.kind) {
            "none" -> return null
            "folder" -> images.firstOrNull { it.relPath == choice.ref }?.uri
            "cover" -> covers.firstOrNull { it.id.toString() == choice.ref }?.let(::uri)
            else -> null
        }
        // Fallback order, for example with covers [embedded #1, downloaded #2, picked #3] and no
        // folder image matching coverRelPath: the newest non-embedded cover, #3, wins; with only
        // #1 stored, #1 is used.
        return chosen ?: images.firstOrNull { it.relPath == book.coverRelPath }?.uri
            ?: covers.lastOrNull { it.kind != "embedded" }?.let(::uri)
            ?: covers.firstOrNull { it.kind == "embedded" }?.let(::uri)
    }

    // ---- descriptions

    suspend fun descriptionsOnce(bookKey: String): List<DescriptionEntity> = dao.descriptionsOnce(bookKey)

    fun allDescriptions(): Flow<List<DescriptionEntity>> = dao.allDescriptions()

    suspend fun descriptionChoiceOnce(bookKey: String): DescriptionChoiceEntity? = dao.descriptionChoiceOnce(bookKey)

    fun descriptionChoices(): Flow<List<DescriptionChoiceEntity>> = dao.descriptionChoices()

    /**
     * Stores [rows] for a book, each unless a row of its kind has the same text; with [choose],
     * the first of them becomes the description shown.
     */
    suspend fun addDescriptions(bookKey: String, rows: List<DescriptionEntity>, choose: Boolean) {
        // Stored rows are read once, before any insert, and compared by kind and trimmed text.
        val stored = dao.descriptionsOnce(bookKey)
        val now = System.currentTimeMillis()
        // ids stays index-aligned with rows: a matching stored row gives its own id, so a choice
        // can name a row that was not inserted again. For example, stored downloaded "A story."
        // matches a new downloaded " A story. ".
        val ids = rows.map { row ->
            stored.firstOrNull { it.kind == row.kind && it.text.trim() == row.text.trim() }?.id
                ?: dao.insertDescription(row.copy(id = 0, bookKey = bookKey, addedAt = row.addedAt.takeIf { it > 0 } ?: now))
        }
        // With choose but no rows, nothing is chosen; the refresh still runs.
        if (choose && rows.isNotEmpty()) dao.setDescriptionChoice(DescriptionChoiceEntity(bookKey, rows[0].kind, ids[0].toString()))
        refreshDescription(bookKey)
    }

    /** Chooses the description a book shows: [kind] "files", "custom", "downloaded" (ref an id) or "none". */
    suspend fun chooseDescription(bookKey: String, kind: String, ref: String?) {
        // The choice is stored before the refresh, which reads it back.
        dao.setDescriptionChoice(DescriptionChoiceEntity(bookKey, kind, ref))
        refreshDescription(bookKey)
    }

    /** Saves the user's own description and shows it; blank text removes it. */
    suspend fun saveCustomDescription(bookKey: String, text: String) {
        // The user's text lives in the latest custom row, which is edited in place rather than
        // multiplied.
        val custom = dao.descriptionsOnce(bookKey).lastOrNull { it.kind == "custom" }
        if (text.isBlank()) {
            custom?.let { dao.deleteDescription(it.id) }
            // The choice is cleared only when it points at custom text, so a chosen downloaded
            // description stays shown.
            if (dao.descriptionChoiceOnce(bookKey)?.kind == "custom") dao.deleteDescriptionChoice(bookKey)
        } else {
            val now = System.currentTimeMillis()
            // An existing custom row keeps its id and gets the new text and time; otherwise a new
            // row is inserted, and either id becomes the choice.
            val id = custom?.also { dao.updateDescription(it.copy(text = text, addedAt = now)) }?.id
                ?: dao.insertDescription(DescriptionEntity(bookKey = bookKey, kind = "custom", text = text, addedAt = now))
            dao.setDescriptionChoice(DescriptionChoiceEntity(bookKey, "custom", id.toString()))
        }
        refreshDescription(bookKey)
    }

    /** Removes a stored description, and the choice of it. */
    suspend fun deleteDescription(id: Long) {
        val row = dao.descriptionOnce(id) ?: return
        dao.deleteDescription(id)
        // The choice is cleared when its ref equals this id, whatever kind it names.
        if (dao.descriptionChoiceOnce(row.bookKey)?.ref == id.toString()) dao.deleteDescriptionChoice(row.bookKey)
        refreshDescription(row.bookKey)
    }

    /** Works out again the description every book shows. */
    suspend fun refreshDescriptions() = dao.books().first().forEach { refreshDescription(it) }

    suspend fun descriptionAttemptOnce(bookKey: String): DescriptionAttemptEntity? = dao.descriptionAttemptOnce(bookKey)

    /** Records that descriptions were searched for a book at [at]. */
    suspend fun recordDescriptionAttempt(bookKey: String, at: Long) =
        dao.setDescriptionAttempt(DescriptionAttemptEntity(bookKey, at))

    // DescriptionResolver picks from the file's own description, the book's language, the stored
    // descriptions and the choice; only the picked text is cached.
    private suspend fun shownDescription(book: BookEntity): String? = DescriptionResolver.resolve(
        book.fileDescription, book.language, dao.descriptionsOnce(book.bookKey), dao.descriptionChoiceOnce(book.bookKey),
    )?.text

    // An unknown key is ignored.
    private suspend fun refreshDescription(bookKey: String) {
        dao.bookOnce(bookKey)?.let { refreshDescription(it) }
    }

    private suspend fun refreshDescription(book: BookEntity) {
        val text = shownDescription(book)
        // A null result clears the cached description; an unchanged one writes nothing.
        if (text != book.description) dao.setBookDescription(book.bookKey, text)
    }

    // ---- ratings

    override fun ratings(): Flow<List<RatingEntity>> = dao.ratings()

    override fun rating(bookKey: String): Flow<RatingEntity?> = dao.rating(bookKey)

    // Unlike the own-rating writes, this upsert stores the row as given, with no callback or
    // tombstone.
    suspend fun saveRating(rating: RatingEntity) = dao.upsertRating(rating)

    override fun ownRatings(): Flow<List<OwnRatingEntity>> = dao.ownRatings()

    override suspend fun ownRatingOnce(bookKey: String): OwnRatingEntity? = dao.ownRatingOnce(bookKey)

    /** Sets the user's own stars for a book; 0 means none, and is kept so that the change syncs. */
    override suspend fun setOwnRating(bookKey: String, stars: Int, at: Long) =
        dao.upsertOwnRating(OwnRatingEntity(bookKey, stars, at))

    // ---- other devices and listening time

    fun syncDevices(): Flow<List<SyncDeviceEntity>> = dao.syncDevices()

    /** Adds listening time to [day] of this device. */
    suspend fun addListening(day: LocalDate, ms: Long) = dao.addListening(LOCAL_DEVICE, day.toString(), ms)

    /** Listening time per device and day, this device's rows with [LOCAL_DEVICE]. */
    suspend fun listeningOnce(): List<ListeningEntity> = dao.listeningOnce()

    // ---- notes on books

    fun bookNotes(bookKey: String): Flow<List<BookNote>> = dao.bookNotes(bookKey).map { it.map(::note) }

    fun allBookNotes(): Flow<List<BookNote>> = dao.allBookNotes().map { it.map(::note) }

    suspend fun bookNoteOnce(uid: String): BookNote? = dao.bookNoteOnce(uid)?.let(::note)

    /**
     * Stores [note] as changed at [changedAt] and gives it as stored: one without a uid is new and
     * gets one, and a new note was created when it changed.
     */
    suspend fun saveBookNote(note: BookNote, changedAt: Long): BookNote {
        // A blank uid skips the lookup, so the note counts as new.
        val stored = note.uid.takeIf { it.isNotBlank() }?.let { dao.bookNoteOnce(it) }
        // A stored note keeps its first createdAt; for example, a new note saved at 500 gets
        // createdAt 500 and changedAt 500, and a later save at 900 keeps 500 and sets 900.
        val saved = note.copy(
            uid = note.uid.ifBlank { UUID.randomUUID().toString() },
            createdAt = stored?.createdAt ?: changedAt,
            changedAt = changedAt,
        )
        // The stored row's id is passed when the uid is already stored, otherwise 0, so an edit
        // goes to the same row.
        dao.insertBookNote(entity(saved, stored?.id ?: 0))
        notesChanged()
        return saved
    }

    /** Deletes a note, leaving a tombstone; gives the note deleted, or null when there was none. */
    suspend fun deleteBookNote(uid: String): BookNote? {
        // The note is read before the delete so it can be returned, and the tombstone uses the
        // current clock.
        val note = dao.bookNoteOnce(uid) ?: return null
        dao.deleteBookNote(uid)
        dao.upsertTombstone(SyncTombstoneEntity(NOTE, uid, System.currentTimeMillis()))
        notesChanged()
        return note(note)
    }

    /** Brings a deleted note back as it was, and lifts its tombstone. */
    suspend fun restoreBookNote(note: BookNote) {
        // The note's own createdAt and changedAt are written back unchanged; an existing row with
        // the same uid gives its id.
        dao.insertBookNote(entity(note, dao.bookNoteOnce(note.uid)?.id ?: 0))
        dao.deleteTombstone(NOTE, note.uid)
        notesChanged()
    }

    // BookNote and BookNoteEntity share their fields in the same order, apart from the row id.
    private fun note(e: BookNoteEntity) =
        BookNote(e.uid, e.bookKey, e.bookTitle, e.bookAuthors, e.title, e.text, e.createdAt, e.changedAt, e.deviceId)

    // [id] is the row id; a uid not yet stored gets 0.
    private fun entity(n: BookNote, id: Long) =
        BookNoteEntity(id, n.uid, n.bookKey, n.bookTitle, n.bookAuthors, n.title, n.text, n.createdAt, n.changedAt, n.deviceId)

    // ---- whole tables, for backups

    /** Every row of each of [tables], by column name. */
    suspend fun tableRows(tables: List<String>): Map<String, List<Map<String, Any?>>> = dao.tableRows(tables)

    /** Replaces the rows of each table in [rows], then works out again the cover and description each book shows. */
    suspend fun replaceRows(rows: Map<String, List<Map<String, Any?>>>) {
        // The restored tables replace the cached book columns too, so they are worked out again
        // from the restored covers, descriptions and choices.
        dao.replaceRows(rows)
        // Only the first emission of the books flow is read, giving the books as they are after
        // the restore.
        dao.books().first().forEach { refreshCover(it.bookKey); refreshDescription(it) }
    }

    // The tombstone kinds below, together with an id, name deleted rows for sync; stopId builds
    // that id for stops.
    companion object {
        /** The confidence of a book whose identity a user confirmed. */
        const val CONFIRMED = "CONFIRMED"

        /** The device of this program's own rows in `listening_days`. */
        const val LOCAL_DEVICE = ""

        // Kinds of sync tombstones.
        const val READ = "read"
        const val STOP = "stop"
        const val BOOKMARK = "bookmark"
        const val CONFIRMATION = "confirmation"
        const val NOTE = "note"

        /** A stop's name across devices (stops have no uid): who made it, for which book, when. */
        fun stopId(stop: StopEntity): String = "${stop.deviceId}/${stop.bookKey}/${stop.at}"
    }
}
