/*
 * Rate-limits player updates by comparing each state with the last one sent after zeroing its
 * ticking fields in still. allow is the only entry and has to be called for every candidate state,
 * because it both decides and records; last and sentAt are shared between calls and guarded by
 * synchronization.
 */
package galvinix.desktop.web

import galvinix.app.playback.PlayerState

/**
 * Decides which player states go out to the pages at once. A state that differs from the last
 * one sent only in what ticks while playing (the position, the sleep and up-next countdowns, the
 * fade-out volume) goes out at most once per [everyMs]; any other change goes out at once.
 */
class PlayerThrottle(
    private val everyMs: Long = 1_000,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /**
     * A state refused by allow is not kept; only a later call can carry its data out.
     */
    private var last: PlayerState? = null
    private var sentAt = 0L

    /** True when [s] is to be sent now; it is then remembered as the last state sent. */
    @Synchronized
    fun allow(s: PlayerState): Boolean {
        val now = clock()
        val before = last
        // With everyMs 1 000: a position change 400 ms after the last send is held back, a change
        // to any other field at 400 ms goes out at once, and the next position change at 1 000 ms
        // goes out. A sleep timer turning on or off also counts, since still keeps null apart from
        // 0.
        val send = before == null || still(before) != still(s) || now - sentAt >= everyMs
        if (send) {
            last = s
            sentAt = now
        }
        return send
    }

    // The state with its ticking parts set aside.
    private fun still(s: PlayerState) = s.copy(
        positionMs = 0,
        sleepRemainingMs = s.sleepRemainingMs?.let { 0 },
        volumePercent = 0,
        upNext = s.upNext?.copy(secondsLeft = 0),
    )
}
