/*
 * Snaps user choices to fixed goal steps and clamps the reminder hour into the day.
 */
package galvinix.app.stats

/** The listening goals a user can set, in minutes a day and a week; 0 is no goal. */
object Goals {
    val DAILY_MIN: List<Int> = listOf(0, 10, 15, 20, 30, 45, 60, 90, 120)
    val WEEKLY_MIN: List<Int> = listOf(0, 60, 120, 180, 300, 420, 600)

    /** The daily step nearest to [min]. */
    fun daily(min: Int): Int = DAILY_MIN.minBy { Math.abs(it - min) }

    /**
     * The nearest weekly step: 250 becomes 300 (50 away against 70); on a tie minBy keeps the
     * earlier, smaller step, so 150 gives 120.
     */
    fun weekly(min: Int): Int = WEEKLY_MIN.minBy { Math.abs(it - min) }

    /** The hour of the goal reminder, within the day. */
    fun hour(h: Int): Int = h.coerceIn(0, 23)
}
