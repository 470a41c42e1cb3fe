package galvinix.desktop.web

import galvinix.app.library.BookRef
import galvinix.app.playback.PlayerState
import galvinix.desktop.player.DesktopPlayback
import kotlinx.coroutines.flow.first

/**
 * Returns the first state matching both key and library; throws NoSuchElementException if the flow
 * completes without one.
 */
internal class CurrentStateLookup(private val playback: DesktopPlayback, private val ref: BookRef) {
    // Suspends until the player state refers to the given book in the given library.
    suspend operator fun invoke(): PlayerState =
        playback.controller.state.first { it.bookKey == ref.key && it.library == ref.library }
}
