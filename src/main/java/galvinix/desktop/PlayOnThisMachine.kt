package galvinix.desktop

import galvinix.app.library.BookRef
import galvinix.app.library.LibraryId
import galvinix.app.ui.formatTime
import galvinix.desktop.player.DesktopPlayback
import galvinix.desktop.player.FxPlayer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first

/**
 * Plays the book of [r] on this machine from its saved position and reports what happened
 * through [PlayRequest.out]. Playback stops after [PlayRequest.seconds] if given, otherwise
 * when Enter is pressed, or earlier when the player stops or fails.
 */
suspend fun playOnThisMachine(r: PlayRequest) {
    FxPlayer.startup()
    val key = r.book.book.bookKey
    val playback = DesktopPlayback(r.repo, r.settings, r.mute)
    try {
        playback.on { load(BookRef(LibraryId.LOCAL, key, null), true) }

        val loaded = withTimeoutOrNull(10_000) {
            // Waits until the controller reports this book, for up to 10 seconds.
            playback.controller.state.first { it.bookKey == key }
        }
        require(loaded != null) { "The book could not be loaded." }

        val from = playback.on { positionMs() }
        r.out("Playing ${r.book.book.title} from ${formatTime(from)}${if (r.mute) " (muted)" else ""}")
        // Wait until the position has actually advanced, so a stalled player is not mistaken for a running one.
        val started = withTimeoutOrNull(40_000) {
            while (playback.on { positionMs() } < from + 200 && playback.controller.state.value.error == null) delay(50)
        } != null
        val over = { playback.controller.state.value.let { it.error != null || !it.isPlaying } }
        // If the position never advanced within 40 seconds, or playback already ended, skip
        // waiting and report any error.
        if (started && !over()) {
            // Multiplying by a Long keeps large second counts from overflowing Int; the loop also
            // ends early once playback stops or fails.
            if (r.seconds != null) withTimeoutOrNull(r.seconds * 1000L) { while (!over()) delay(100) }
            else {
                r.out("Press Enter to stop.")
                // The blocking read runs on the IO dispatcher; end of input (null) also stops
                // playback.
                withContext(Dispatchers.IO) { readlnOrNull() }
            }
        }
        playback.controller.state.value.error?.let { r.out("The file cannot be played: $it") }
    } finally {
        playback.close()
        val saved = r.repo.progressOnce(key)
        // Reports 0 when no progress is saved for the book.
        r.out("Stopped at ${formatTime(saved?.positionMs ?: 0L)}")
        FxPlayer.shutdown()
    }
}
