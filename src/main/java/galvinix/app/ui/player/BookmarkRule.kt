package galvinix.app.ui.player

import kotlin.math.abs

/** When a new bookmark would stand at the place of one already there. */
object BookmarkRule {
    /** Marks closer than this, in milliseconds, count as the same place. */
    const val SAME_MS = 2_000L

    /** The mark nearest to [positionMs] within [SAME_MS], or null. */
    fun <T> samePlace(marks: List<T>, positionMs: Long, position: (T) -> Long): T? =
        marks.filter { abs(position(it) - positionMs) <= SAME_MS }.minByOrNull { abs(position(it) - positionMs) }
}
