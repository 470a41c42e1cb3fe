/*
 * Declares what the controller is handed: PlayerStore for one library's reads and progress writes,
 * PushGate checked before every save, and PlayerTrace, which is told of starts, pauses, ticks and
 * leaving.
 */
package galvinix.app.playback

import galvinix.app.data.BookWithFiles
import galvinix.app.data.ProgressEntity
import galvinix.app.library.LibraryId

/**
 * What the controller reads and writes in a library: its books and their progress. The names are
 * LibraryRepository's, so the local library hands out its repository.
 */
interface PlayerStore {
    /**
     * Null when the key is unknown; the controller then fails the load as a book that is gone.
     */
    suspend fun bookOnce(key: String): BookWithFiles?

    suspend fun progressOnce(bookKey: String): ProgressEntity?

    suspend fun saveProgress(progress: ProgressEntity)
}

/** True while progress of that library must not be written, as its positions cannot be trusted. */
fun interface PushGate {
    fun held(library: LibraryId): Boolean
}

/** Hears where listening starts and stops; [tick] comes once a second. */
interface PlayerTrace {
    fun started(library: LibraryId, bookKey: String, positionMs: Long)

    fun paused(library: LibraryId, bookKey: String, positionMs: Long)

    fun tick()

    /** The session ends: a pending stop is written now. */
    fun left()
}
