/*
 * Keeps playback away from shared libraries that are not reachable. held gives a PushGate that
 * answers true for a known library whose current reach LibraryReach.away maps to a non-null value.
 * watch follows the reach of the loaded book's remote library, pausing or unloading the player as
 * that reach changes, and suspends for as long as it collects.
 */
package galvinix.app.share

import galvinix.app.library.Libraries
import galvinix.app.playback.PlayerController
import galvinix.app.playback.PushGate
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf

/**
 * Guards the player against shared libraries that cannot be reached: no progress is written for
 * them, as positions read from a broken stream cannot be trusted; a playing book of one pauses,
 * and a book of a forgotten one is unloaded.
 */
object RemoteGuard {
    /**
     * An id that names no known library answers false.
     */
    fun held(libraries: Libraries): PushGate = PushGate { id ->
        libraries.byId(id)?.let { LibraryReach.away(it.reachNow()) != null } ?: false
    }

    /** Follows the library of the loaded book; runs on the controller's thread. */
    @OptIn(ExperimentalCoroutinesApi::class)
    suspend fun watch(controller: PlayerController, libraries: Libraries) {
        // Emits null for no book or a local one, otherwise the book's library id paired with the
        // known library, or null when it was forgotten; distinctUntilChanged stops other state
        // updates from restarting the reach flow.
        combine(controller.state, libraries.known) { s, known ->
            if (s.bookKey == null || s.library.isLocal) null else s.library to known.firstOrNull { it.id == s.library }
        }
            .distinctUntilChanged()
            .flatMapLatest { loaded ->
                when {
                    loaded == null -> emptyFlow()
                    // A forgotten library emits null once, which the collector turns into unload.
                    loaded.second == null -> flowOf(null)
                    else -> loaded.second!!.reach()
                }
            }
            .collect { reach ->
                when {
                    reach == null -> controller.unload()
                    LibraryReach.away(reach) != null && controller.state.value.isPlaying -> controller.pause()
                }
            }
    }
}
