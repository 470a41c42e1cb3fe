/*
 * Turns the player's start, pause, tick and leave calls into stops written through the sink. Only
 * one pause is held at a time. Every call except tick flushes it first, so a pause ends when
 * playback resumes or the session ends. A pause that is long enough is written once, then dropped.
 */
package galvinix.app.playback

import galvinix.app.data.StopEntity
import galvinix.app.library.LibraryId

/**
 * Records stops: places where listening paused for at least [stopDelaySec]. A shorter pause is
 * forgotten when playback goes on. A stop is written once: when playback starts again, when the
 * session ends, or when the pause reaches [settleMin] minutes, which makes it settled.
 */
class SmartTrace(
    private val sink: StopSink,
    private val clock: () -> Long,
    private val device: String,
    private val chapterIx: (Long) -> Int,
    var stopDelaySec: Int,
    var settleMin: Int,
) : PlayerTrace {
    /**
     * The book and position where playback paused, and the clock time in milliseconds when it
     * paused.
     */
    private class Pause(val library: LibraryId, val bookKey: String, val positionMs: Long, val at: Long)

    /**
     * Null while playing, or once the pending pause has been written or dropped.
     */
    private var pause: Pause? = null

    override fun started(library: LibraryId, bookKey: String, positionMs: Long) = flush()

    /**
     * Any earlier pause is ended first, so two pauses never overlap.
     */
    override fun paused(library: LibraryId, bookKey: String, positionMs: Long) {
        flush()
        pause = Pause(library, bookKey, positionMs, clock())
    }

    override fun tick() {
        val p = pause ?: return
        // For example, with settleMin 30 a pause is flushed on the first tick at or after
        // 1,800,000 ms, and it is written as settled.
        if (clock() - p.at >= settleMin * 60_000L) flush()
    }

    override fun left() = flush()

    /**
     * The pause is cleared before the length check, so a pause that is too short is forgotten
     * rather than kept.
     */
    private fun flush() {
        val p = pause ?: return
        pause = null
        val length = clock() - p.at
        // With stopDelaySec 20, a pause of 19,999 ms writes nothing.
        if (length < stopDelaySec * 1000L) return
        sink.add(
            p.library,
            StopEntity(
                bookKey = p.bookKey,
                positionMs = p.positionMs,
                chapterIndex = chapterIx(p.positionMs),
                at = p.at,
                deviceId = device,
                settled = length >= settleMin * 60_000L,
            ),
        )
    }
}
