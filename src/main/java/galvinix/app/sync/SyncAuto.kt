/*
 * Maps stored intervals to the offered choices, labels them, and runs a repeating tick that
 * restarts whenever the interval flow gives a new value.
 */
package galvinix.app.sync

import galvinix.app.ui.TextSource
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged

/** Automatic sync every few minutes. */
object SyncAuto {
    /** The choices of minutes between automatic syncs; 0 is none. */
    val MINUTES: List<Int> = listOf(0, 5, 15, 30, 60)

    /** A stored choice, or the nearest one; 0 or less is none. */
    fun minutes(stored: Int): Int = if (stored <= 0) 0 else MINUTES.minBy { kotlin.math.abs(it - stored) }

    fun label(minutes: Int, t: TextSource): String =
        if (minutes == 0) t.text("sync_every_off") else t.plural("sync_every_minutes", minutes, minutes)

    /**
     * Calls [tick] every [minutes] × [minuteMs], following later changes of [minutes]; none while
     * it is 0. A failing tick is dropped and the next one comes on time. Never returns.
     */
    suspend fun every(minutes: Flow<Int>, minuteMs: Long, tick: suspend () -> Unit) {
        // collectLatest cancels the running loop when a new interval arrives, so the wait starts
        // over from the change; distinctUntilChanged keeps a repeated value from restarting it.
        minutes.distinctUntilChanged().collectLatest { m ->
            while (m > 0) {
                delay(m * minuteMs)
                try {
                    tick()
                } catch (e: CancellationException) {
                    // Rethrowing cancellation lets collectLatest stop the loop; any other failure
                    // is swallowed.
                    throw e
                } catch (_: Exception) {
                }
            }
        }
    }
}
