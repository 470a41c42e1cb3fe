package galvinix.desktop.web

import galvinix.app.library.BookRef
import galvinix.app.playback.PlayerState
import galvinix.desktop.player.DesktopPlayback
import kotlinx.coroutines.flow.first

/**
 * Returns the first state whose key and library both equal next's; earlier non-matching states are
 * skipped.
 */
internal class NextStateLookup(private val playback: DesktopPlayback, private val next: BookRef) {
    // Suspends until the player state has switched to the next book.
    suspend operator fun invoke(): PlayerState =
        playback.controller.state.first { it.bookKey == next.key && it.library == next.library }
}
