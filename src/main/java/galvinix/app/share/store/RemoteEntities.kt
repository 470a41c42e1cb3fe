/*
 * Room entities of remote.db. A library row keeps the address, certificate fingerprint and
 * revision of its last snapshot, keyed by library id; its books keep the JSON each arrived as,
 * keyed by library and book. The legacy mark tables allow one progress, read mark and rating per
 * library and book, while stops and bookmarks may repeat, so they take generated ids and an index
 * on library and book.
 */
package galvinix.app.share.store

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** A library shared by another copy, and where it was last found. */
@Entity(tableName = "remote_libraries", primaryKeys = ["library"])
data class RemoteLibraryEntity(
    val library: String,
    val name: String,
    val host: String,
    val port: Int,
    val fingerprint: String,
    val seenAt: Long,
    val revision: Long,
)

/** One book of a shared library, as the JSON its copy sent. */
@Entity(tableName = "remote_books", primaryKeys = ["library", "bookKey"])
data class RemoteBookEntity(val library: String, val bookKey: String, val json: String)

// The remote_* marks below are legacy: they are only read, moved into library.db and emptied.

@Entity(tableName = "remote_progress", primaryKeys = ["library", "bookKey"])
data class RemoteProgressEntity(
    val library: String,
    val bookKey: String,
    val positionMs: Long,
    val updatedAt: Long,
    val speed: Float?,
    val finished: Boolean,
    val lastPlayedAt: Long?,
    val speedAt: Long = 0,
    val equalizer: String? = null,
    val equalizerAt: Long = 0,
)

/**
 * Several stops per book are allowed; an id of 0 lets Room generate one.
 */
@Entity(tableName = "remote_stops", indices = [Index("library", "bookKey")])
data class RemoteStopEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val library: String,
    val bookKey: String,
    val positionMs: Long,
    val chapterIndex: Int,
    val at: Long,
    val deviceId: String,
    val settled: Boolean,
)

/**
 * uid, noteAt and deviceId default to empty or 0; MarksMove gives a blank uid a random one.
 */
@Entity(tableName = "remote_bookmarks", indices = [Index("library", "bookKey")])
data class RemoteBookmarkEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val library: String,
    val bookKey: String,
    val positionMs: Long,
    val note: String?,
    val at: Long,
    val uid: String = "",
    val noteAt: Long = 0,
    val deviceId: String = "",
)

/**
 * One read mark per library and book.
 */
@Entity(tableName = "remote_read_marks", primaryKeys = ["library", "bookKey"])
data class RemoteReadMarkEntity(val library: String, val bookKey: String, val readAt: Long, val deviceId: String)

/**
 * One rating per library and book.
 */
@Entity(tableName = "remote_own_ratings", primaryKeys = ["library", "bookKey"])
data class RemoteOwnRatingEntity(val library: String, val bookKey: String, val stars: Int, val at: Long)
