/*
 * Moves the remote store's legacy marks into the library database: every row of the five mark
 * tables is read once, turned into the library database's entity, and merged as one sync file
 * inside a transaction before the remote tables are cleared. The library column of each remote row
 * is not carried over; only the book key and the mark's own fields are.
 */
package galvinix.app.share.store

import galvinix.app.data.BookmarkEntity
import galvinix.app.data.OwnRatingEntity
import galvinix.app.data.ProgressEntity
import galvinix.app.data.ReadMarkEntity
import galvinix.app.data.StopEntity
import galvinix.app.sync.SyncDb
import galvinix.app.sync.SyncFile
import galvinix.app.sync.SyncKinds
import galvinix.app.sync.SyncRepository
import java.util.UUID

/**
 * Moves the marks the remote store still holds from shared libraries into the library database,
 * merged as a sync merges another device's file, then empties them, so a second run does nothing.
 */
object MarksMove {
    suspend fun run(remote: RemoteDao, target: SyncDb) {
        val file = SyncFile(
            deviceId = "",
            progress = remote.allProgressOnce().map {
                ProgressEntity(it.bookKey, it.positionMs, it.updatedAt, it.speed, it.finished, it.lastPlayedAt, it.speedAt, it.equalizer, it.equalizerAt)
            },
            stops = remote.allStopsOnce().map { StopEntity(0, it.bookKey, it.positionMs, it.chapterIndex, it.at, it.deviceId, it.settled) },
            readMarks = remote.allReadMarksOnce().map { ReadMarkEntity(it.bookKey, it.readAt, it.deviceId) },
            ownRatings = remote.allOwnRatingsOnce().map { OwnRatingEntity(it.bookKey, it.stars, it.at) },
            // A bookmark without a uid gets one, so that it can be told apart from then on.
            bookmarks = remote.allBookmarksOnce().map {
                BookmarkEntity(0, it.bookKey, it.positionMs, it.note, it.at, it.uid.ifBlank { UUID.randomUUID().toString() }, it.noteAt, it.deviceId)
            },
        )
        // With nothing to move it returns before the repository is made, so a store already
        // emptied costs only the five reads.
        if (file.progress.isEmpty() && file.stops.isEmpty() && file.readMarks.isEmpty() && file.ownRatings.isEmpty() && file.bookmarks.isEmpty()) return
        val repo = SyncRepository(target)
        // All five kinds are merged in one transaction, with a default SyncKinds.
        repo.transaction { repo.merge(file, SyncKinds()) }
        // Cleared only after the merge returns; if the merge throws, the remote rows stay and a
        // later run tries again.
        remote.deleteAllMarks()
    }
}
