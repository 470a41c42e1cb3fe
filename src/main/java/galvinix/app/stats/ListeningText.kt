/*
 * Renders a millisecond count as hours and minutes through the localized keys of TextSource.
 */
package galvinix.app.stats

import galvinix.app.ui.TextSource

/** Listening time as words. */
object ListeningText {
    /** Whole minutes: "45 min", "2 h", "1 h 30 min". */
    fun duration(ms: Long, t: TextSource): String {
        // Seconds are dropped: 5,399,000 ms gives 89 minutes, so 1 h 29 min.
        val minutes = ms / 60_000
        val h = minutes / 60
        val m = minutes % 60
        return when {
            h == 0L -> t.text("listening_min", m)
            m == 0L -> t.text("listening_h", h)
            else -> t.text("listening_h_min", h, m)
        }
    }
}
