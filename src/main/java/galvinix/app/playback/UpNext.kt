/*
 * Describes the countdown card shown before the next book starts.
 */
package galvinix.app.playback

import galvinix.app.library.BookRef

/**
 * The book that starts when the countdown after a book's end runs out. [counting] is false once
 * the countdown was paused; [fromQueue] tells a queued book from the series' next.
 */
data class UpNext(
    val ref: BookRef,
    val title: String,
    val authors: String,
    val coverUri: String?,
    val secondsLeft: Int = SECONDS,
    val counting: Boolean = true,
    val fromQueue: Boolean = true,
) {
    /** How far the countdown has run, 0 to 1. */
    val fraction: Float get() = 1f - secondsLeft.toFloat() / SECONDS

    /**
     * SECONDS is the full countdown length; with secondsLeft 4, the fraction is 1 − 4/10 = 0.6.
     */
    companion object {
        const val SECONDS = 10
    }
}
