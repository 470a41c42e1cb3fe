/*
 * Holds the fixed lengths for the second pair of skip buttons and finds the step nearest a value;
 * 200 seconds gives index 2 (180), and a tie such as 90 gives the first, index 0.
 */
package galvinix.app.playback

import kotlin.math.abs

/** The lengths the second pair of skip buttons can jump, in seconds. */
object SkipSteps {
    val SECONDS: List<Int> = listOf(60, 120, 180, 300, 600, 900, 1800)

    /** Index of the step nearest to [seconds]. */
    fun indexOf(seconds: Int): Int = SECONDS.indices.minBy { abs(SECONDS[it] - seconds) }
}
