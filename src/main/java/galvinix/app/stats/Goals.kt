package galvinix.app.stats

/** The listening goals' steps in minutes (0 is off), and the snapping of stored values to them. */
object Goals {
    val DAILY_MIN: List<Int> = listOf(0, 10, 15, 20, 30, 45, 60, 90, 120)
    val WEEKLY_MIN: List<Int> = listOf(0, 60, 120, 180, 300, 420, 600)

    /** The daily step nearest to [min]. */
    fun daily(min: Int): Int = DAILY_MIN.minBy { kotlin.math.abs(it - min) }

    /** The weekly step nearest to [min]. */
    fun weekly(min: Int): Int = WEEKLY_MIN.minBy { kotlin.math.abs(it - min) }

    /** The reminder's hour of the day. */
    fun hour(h: Int): Int = h.coerceIn(0, 23)
}
