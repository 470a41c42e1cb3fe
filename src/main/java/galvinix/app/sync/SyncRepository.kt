/*
 * Maps SyncFile records to and from the DAO tables. export fills a file head with this device's
 * rows of the enabled kinds; merge extends the local key map, stores incoming tombstones, then
 * runs each table through table with a put that decides what changes. moveKey reuses merge to
 * re-home rows of a changed book key. SyncEngine calls merge and moveKey inside transaction.
 */
package galvinix.app.sync

import galvinix.app.data.KeyMapEntity
import galvinix.app.data.LibraryRepository.Companion.BOOKMARK
import galvinix.app.data.LibraryRepository.Companion.CONFIRMATION
import galvinix.app.data.LibraryRepository.Companion.LOCAL_DEVICE
import galvinix.app.data.LibraryRepository.Companion.NOTE
import galvinix.app.data.LibraryRepository.Companion.READ
import galvinix.app.data.LibraryRepository.Companion.STOP
import galvinix.app.data.LibraryRepository.Companion.stopId
import galvinix.app.data.ProgressEntity
import galvinix.app.data.ReceivedProgressEntity
import galvinix.app.data.SyncTombstoneEntity

/**
 * The database side of sync: this device's records for its file, and the merge of another
 * device's records into the tables. Per record the newer one wins; a tombstone wins over a record
 * that is not newer than it; incoming book keys go through the key map first.
 */
class SyncRepository(private val db: SyncDb) {
    private val dao get() = db.dao

    /** What one merge changed: the count of records, and the books whose progress changed. */
    data class Merged(val changed: Int, val progress: Set<String>)

    suspend fun <T> transaction(block: suspend () -> T): T = db.transaction(block)

    /** [head] filled with this device's records of its kinds. */
    suspend fun export(head: SyncFile): SyncFile {
        val k = head.kinds
        /**
         * Other devices' listening rows stay out and ours leave with LOCAL_DEVICE replaced by this
         * device's id; tombstones go only for enabled kinds, the key map always.
         */
        return head.copy(
            progress = if (k.progress) dao.allProgressOnce() else emptyList(),
            stops = if (k.progress) dao.allStopsOnce() else emptyList(),
            readMarks = if (k.progress) dao.allReadMarksOnce() else emptyList(),
            confirmations = if (k.progress) dao.confirmationsOnce() else emptyList(),
            ownRatings = if (k.progress) dao.allOwnRatingsOnce() else emptyList(),
            bookmarks = if (k.bookmarks) dao.allBookmarksOnce() else emptyList(),
            listening = if (!k.statistics) emptyList() else dao.listeningOnce()
                .filter { it.deviceId == LOCAL_DEVICE }.map { it.copy(deviceId = head.deviceId) },
            notes = if (k.notes) dao.allBookNotesOnce() else emptyList(),
            tombstones = dao.allTombstonesOnce().filter { on(k, it.kind) },
            keyMap = dao.allKeyMapOnce(),
        )
    }

    /** Merges [file] into the tables as far as [kinds] allow. */
    suspend fun merge(file: SyncFile, kinds: SyncKinds): Merged {
        // An incoming mapping is stored when new or different, overwriting a local one for the
        // same old key; identity mappings are dropped.
        val map = dao.allKeyMapOnce().associate { it.oldKey to it.newKey }.toMutableMap()
        for (m in file.keyMap) if (m.oldKey != m.newKey && map[m.oldKey] != m.newKey) {
            dao.upsertKeyMap(m)
            map[m.oldKey] = m.newKey
        }
        // A key that changed more than once follows the chain; a loop ends after as many steps as there are entries.
        fun key(k: String): String {
            var x = k
            // With a→b and b→c, key(a) gives c; with a→b and b→a the two steps end back at a.
            repeat(map.size) { x = map[x] ?: return x }
            return x
        }

        val tombs = dao.allTombstonesOnce().associateBy { it.kind to it.id }.toMutableMap()
        for (t in file.tombstones) {
            if (!on(kinds, t.kind)) continue
            // Read marks and confirmations are keyed by book, so their tombstone ids go through
            // the key map; other kinds keep their ids.
            val id = if (t.kind == READ || t.kind == CONFIRMATION) key(t.id) else t.id
            // Only a tombstone newer than the stored one of the same kind and id replaces it.
            if ((tombs[t.kind to id]?.at ?: Long.MIN_VALUE) < t.at) {
                val mine = SyncTombstoneEntity(t.kind, id, t.at)
                dao.upsertTombstone(mine)
                tombs[t.kind to id] = mine
            }
        }
        // A record is dead when its kind has a tombstone at or after its time; a null kind, used
        // for progress, own ratings and listening, is never dead.
        val dead = { kind: String?, id: String, time: Long -> kind != null && (tombs[kind to id]?.at ?: Long.MIN_VALUE) >= time }

        var changed = 0
        val progress = LinkedHashSet<String>()
        if (kinds.progress) {
            // Progress goes through newest's field-wise merge; a change also records the received
            // time and lists the book for the report.
            changed += table(dao.allProgressOnce(), file.progress.map { it.copy(bookKey = key(it.bookKey)) }, null, dead, { it.bookKey }, { it.updatedAt }, {}) { old, new ->
                newest(old, new).takeIf { it != old }?.also {
                    dao.upsertProgress(it)
                    dao.upsertReceivedProgress(ReceivedProgressEntity(it.bookKey, it.updatedAt))
                    progress += it.bookKey
                }
            }
            // A stop already present by stopId is kept as it is; a new one is inserted with a
            // fresh id, since file ids mean nothing here.
            changed += table(dao.allStopsOnce(), file.stops.map { it.copy(bookKey = key(it.bookKey)) }, STOP, dead, { stopId(it) }, { it.at }, { dao.deleteStop(it.id) }) { old, new ->
                if (old != null) null else new.copy(id = dao.insertStop(new.copy(id = 0)))
            }
            // Read marks, confirmations and own ratings take the incoming row only when strictly
            // newer; an equal time keeps ours.
            changed += table(dao.allReadMarksOnce(), file.readMarks.map { it.copy(bookKey = key(it.bookKey)) }, READ, dead, { it.bookKey }, { it.readAt }, { dao.deleteReadMark(it.bookKey) }) { old, new ->
                new.takeIf { old == null || it.readAt > old.readAt }?.also { dao.upsertReadMark(it) }
            }
            changed += table(dao.confirmationsOnce(), file.confirmations.map { it.copy(bookKey = key(it.bookKey)) }, CONFIRMATION, dead, { it.bookKey }, { it.confirmedAt }, { dao.deleteConfirmation(it.bookKey) }) { old, new ->
                new.takeIf { old == null || it.confirmedAt > old.confirmedAt }?.also { dao.upsertConfirmation(it) }
            }
            changed += table(dao.allOwnRatingsOnce(), file.ownRatings.map { it.copy(bookKey = key(it.bookKey)) }, null, dead, { it.bookKey }, { it.at }, {}) { old, new ->
                new.takeIf { old == null || it.at > old.at }?.also { dao.upsertOwnRating(it) }
            }
        }
        if (kinds.bookmarks) {
            // Bookmarks are matched by uid, so those without one are left out.
            val incoming = file.bookmarks.filter { it.uid.isNotBlank() }.map { it.copy(bookKey = key(it.bookKey)) }
            // A bookmark's time against tombstones is the later of at and noteAt; an existing
            // bookmark takes only a newer note and keeps its own id.
            changed += table(dao.allBookmarksOnce(), incoming, BOOKMARK, dead, { it.uid }, { maxOf(it.at, it.noteAt) }, { dao.deleteBookmark(it.id) }) { old, new ->
                when {
                    old == null -> new.copy(id = dao.insertBookmark(new.copy(id = 0)))
                    new.noteAt > old.noteAt -> old.copy(note = new.note, noteAt = new.noteAt).also { dao.setBookmarkNote(it.id, it.note, it.noteAt) }
                    else -> null
                }
            }
        }
        if (kinds.notes) {
            // An incoming note takes the local row's id, or 0 for a new row, before insertBookNote
            // writes it.
            changed += table(dao.allBookNotesOnce(), file.notes.map { it.copy(bookKey = key(it.bookKey)) }, NOTE, dead, { it.uid }, { it.changedAt }, { dao.deleteBookNote(it.uid) }) { old, new ->
                new.takeIf { old == null || it.changedAt > old.changedAt }?.copy(id = old?.id ?: 0)?.also { dao.insertBookNote(it) }
            }
        }
        // Rows are keyed device/day; ms also serves as the time passed to dead, which never
        // matters here since kind is null.
        if (kinds.statistics) {
            // Only the writer's own days; every device keeps the larger time it has seen of a day.
            changed += table(dao.listeningOnce(), file.listening.filter { it.deviceId == file.deviceId }, null, dead, { "${it.deviceId}/${it.day}" }, { it.ms }, {}) { old, new ->
                new.takeIf { old == null || it.ms > old.ms }?.also { dao.keepListening(it.deviceId, it.day, it.ms) }
            }
        }
        return Merged(changed, progress)
    }

    /** Notes that [file]'s device was seen at [at]. */
    suspend fun seen(file: SyncFile, at: Long) = dao.putSyncDevice(file.deviceId, file.deviceName, at, file.exportedAt, at)

    /** The book key of each stored audio file, by the file's URI. */
    suspend fun keysByUri(): Map<String, String> =
        dao.booksWithFiles().flatMap { b -> b.files.map { it.uri to b.book.bookKey } }.toMap()

    /**
     * Moves every mark of book key [old] to [new], keeping the newer where both keys have one,
     * and notes the change in the key map, so that other devices' records follow it.
     */
    suspend fun moveKey(old: String, new: String) {
        // Mappings pointing at old are redirected to new first, so their chains reach new in one
        // step.
        for (m in dao.allKeyMapOnce()) if (m.newKey == old) dao.upsertKeyMap(m.copy(newKey = new))
        dao.upsertKeyMap(KeyMapEntity(old, new))
        dao.moveBookmarks(new, old)
        dao.moveStops(new, old)
        dao.moveBookNotes(new, old)
        // The rows keyed by book are taken away and merged back; the key map sends them to the new key.
        val moved = SyncFile(
            deviceId = "",
            progress = dao.allProgressOnce().filter { it.bookKey == old },
            readMarks = dao.allReadMarksOnce().filter { it.bookKey == old },
            confirmations = dao.confirmationsOnce().filter { it.bookKey == old },
            ownRatings = dao.allOwnRatingsOnce().filter { it.bookKey == old },
        )
        // The old rows go before merge, so merge finds none under old; the mapping written above
        // sends the moved rows to new, where newer-wins decides against rows already there.
        dao.deleteProgress(old)
        dao.deleteReadMark(old)
        dao.deleteConfirmation(old)
        dao.deleteOwnRating(old)
        // SyncKinds() has progress on, which is all this file carries; a progress-kind tombstone
        // at the new key can still drop a moved row.
        merge(moved, SyncKinds())
        // Rows of tables sync does not carry follow last, through SyncDb.
        db.moveUnsynced(old, new)
    }

    private companion object {
        /** Whether a tombstone of [kind] travels with the kinds [k]. */
        fun on(k: SyncKinds, kind: String) = when (kind) {
            BOOKMARK -> k.bookmarks
            NOTE -> k.notes
            else -> k.progress
        }

        /** The newer of each field group: position by updatedAt, speed by speedAt, equalizer by equalizerAt. */
        fun newest(old: ProgressEntity?, new: ProgressEntity): ProgressEntity {
            // Old position at 100 and speed at 300 against new position at 200 and speed at 250:
            // position comes from new, speed stays old.
            old ?: return new
            // Position, updatedAt, finished and lastPlayedAt move as one group.
            var p = if (new.updatedAt <= old.updatedAt) old
            else old.copy(positionMs = new.positionMs, updatedAt = new.updatedAt, finished = new.finished, lastPlayedAt = new.lastPlayedAt)
            if (new.speedAt > old.speedAt) p = p.copy(speed = new.speed, speedAt = new.speedAt)
            if (new.equalizerAt > old.equalizerAt) p = p.copy(equalizer = new.equalizer, equalizerAt = new.equalizerAt)
            return p
        }

        /**
         * One table's merge: local rows that a tombstone outdates are deleted, then each incoming
         * row that none outdates goes to [put], which writes what should change and gives the row
         * now stored, or null for no change. Gives the number of changes.
         */
        suspend fun <T> table(
            local: List<T>,
            incoming: List<T>,
            kind: String?,
            dead: (String?, String, Long) -> Boolean,
            id: (T) -> String,
            time: (T) -> Long,
            delete: suspend (T) -> Unit,
            put: suspend (old: T?, new: T) -> T?,
        ): Int {
            var changed = 0
            val rows = HashMap<String, T>()
            for (row in local) {
                // Local rows are checked first, so a tombstone arriving in this file also deletes
                // the matching local row.
                if (dead(kind, id(row), time(row))) { delete(row); changed++ } else rows[id(row)] = row
            }
            for (row in incoming) {
                if (dead(kind, id(row), time(row))) continue
                // The row put returns replaces the map entry, so a later incoming row with the
                // same id compares against it.
                put(rows[id(row)], row)?.let { rows[id(row)] = it; changed++ }
            }
            return changed
        }
    }
}
