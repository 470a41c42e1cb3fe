/*
 * Keeps which library is open. start restores the library last opened, switchTo leaves the open
 * one before opening another, and forget moves to this computer first when the forgotten library
 * is open.
 */
package galvinix.app.share

import galvinix.app.library.LastLibrary
import galvinix.app.library.Libraries
import galvinix.app.library.Library
import galvinix.app.library.LibraryId
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Which library is open: at start the remembered shared libraries are read and the one open last
 * is opened again; a switch leaves the open library through [leave] first and is remembered.
 */
class LibrarySession(
    private val libraries: Libraries,
    private val remote: RemoteLibraries,
    private val last: LastLibrary,
    private val leave: suspend (Library) -> Unit,
) {
    /**
     * This is completed in every case, so awaitStart never hangs after start has run.
     */
    private val started = CompletableDeferred<Unit>()
    /**
     * Switches run one at a time, so one switch's leave and setActive never interleave with
     * another's.
     */
    private val lock = Mutex()

    suspend fun start() {
        try {
            remote.load()
            // When there is no last id, or it names an unknown library, the active library stays
            // as it is.
            last.get()?.let { libraries.byId(LibraryId(it)) }?.let(libraries::setActive)
        } finally {
            // Waiting callers go on with this computer's library when the start failed.
            started.complete(Unit)
        }
    }

    suspend fun awaitStart() = started.await()

    /** Opens library [id]; false when no such library is known. */
    suspend fun switchTo(id: LibraryId): Boolean = lock.withLock {
        val next = libraries.byId(id) ?: return false
        val now = libraries.active.value
        // Switching to the library that is already open skips leave but still remembers the id.
        if (now.id != id) {
            // Leave finishes before the next library becomes active.
            leave(now)
            libraries.setActive(next)
        }
        last.set(id.value)
        true
    }

    /** Forgets a shared library, after leaving it when it is open. */
    suspend fun forget(id: LibraryId) {
        // Leaving through switchTo happens before the remote entry is dropped; the local library
        // is always known, so this switch succeeds.
        if (libraries.active.value.id == id) switchTo(LibraryId.LOCAL)
        remote.forget(id)
    }
}
