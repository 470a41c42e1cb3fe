/*
 * Does the minute-of-day arithmetic for the night sleep schedule: the controller checks the clock
 * against the window and snaps the set timer length to one of the offered lengths.
 */
package galvinix.app.playback

import kotlin.math.abs

/** The night window, in minutes of the day, and the lengths of the timer it starts. */
object NightSchedule {
    /** Timer lengths in minutes; 0 runs to the end of the chapter. */
    val LENGTHS: List<Int> = listOf(0, 15, 30, 45, 60, 90)

    /**
     * 1440 minutes; minute(-30) gives 1410.
     */
    private const val DAY = 24 * 60

    /** Wraps into a minute of the day. */
    fun minute(m: Int): Int = Math.floorMod(m, DAY)

    /** The nearest of [LENGTHS]. */
    fun length(m: Int): Int = LENGTHS.minBy { abs(it - m) }

    /** Whether [now] lies in the window from [from] to [to]; a window may run past midnight. */
    fun inWindow(now: Int, from: Int, to: Int): Boolean =
        if (from <= to) now in from until to else now >= from || now < to
}
