package galvinix.app.share

import galvinix.app.library.Libraries
import galvinix.app.playback.PlayerController
import galvinix.app.playback.PushGate

/**
 * Guards the player against shared libraries that cannot be reached. Written minimal while only
 * this computer's own library is known: it is never held, so there is nothing to watch.
 */
object RemoteGuard {
    fun held(libraries: Libraries): PushGate = PushGate { false }

    suspend fun watch(controller: PlayerController, libraries: Libraries) {}
}
