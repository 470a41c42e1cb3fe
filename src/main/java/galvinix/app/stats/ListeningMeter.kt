/*
 * Keeps the pending milliseconds, the day they belong to and the time of the last playing tick;
 * each tick adds the time since the previous playing tick and passes the sum to sink when it is
 * due.
 */
package galvinix.app.stats

import java.time.LocalDate

/**
 * Adds up listening time per day from the once-a-second [tick]. Gaps longer than [MAX_GAP_MS]
 * (a machine that slept) do not count. Time goes to [sink] on a change of day, when playback
 * stops, and once a minute of it has gathered.
 */
class ListeningMeter(
    private val clock: () -> Long,
    private val today: () -> LocalDate,
    private val sink: (LocalDate, Long) -> Unit,
) {
    private var lastTick: Long? = null
    private var day: LocalDate? = null
    private var pendingMs = 0L

    fun tick(playing: Boolean) {
        val now = clock()
        val date = today()
        // A new day first flushes the pending time to the old day, so a gap spanning midnight
        // counts toward the new day.
        if (date != day) flush()
        day = date
        val last = lastTick
        if (playing && last != null) {
            val gap = now - last
            // Gaps of 0 or less and gaps over 5 s are dropped: ticks 1000 ms apart add 1000, and a
            // 30 s sleep adds nothing.
            if (gap in 1..MAX_GAP_MS) pendingMs += gap
        }
        // A pause clears the last tick, so the time up to the next playing tick is never counted.
        lastTick = if (playing) now else null
        // On stop, or once 60 000 ms have gathered, about sixty one-second ticks of play.
        if (!playing || pendingMs >= FLUSH_MS) flush()
    }

    private fun flush() {
        val d = day
        if (d != null && pendingMs > 0) sink(d, pendingMs)
        pendingMs = 0
    }

    companion object {
        const val MAX_GAP_MS = 5_000L
        const val FLUSH_MS = 60_000L
    }
}
