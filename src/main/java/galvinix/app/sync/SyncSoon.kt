/*
 * Debounces sync requests. One coroutine, launched in the given scope, waits for a poke and keeps
 * waiting until waitMs pass with no further poke, then runs the sync. Because the channel is
 * conflated, any number of pokes during a run leave one pending poke, and that poke starts the
 * next wait once the run ends.
 */
package galvinix.app.sync

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The sync trigger. Each [poke] (re)starts a wait of [waitMs]; when it ends, [sync] runs once in
 * [scope], never two at a time, and a poke during a run asks for one more. A failure goes to
 * [onError]. [ifChanged] is the owner's folder check; the trigger itself always runs [sync].
 */
class SyncSoon(
    scope: CoroutineScope,
    private val waitMs: Long,
    private val sync: suspend () -> Unit,
    private val onError: suspend (Exception) -> Unit,
    @Suppress("UNUSED_PARAMETER") ifChanged: suspend () -> Unit,
) {
    private val pokes = Channel<Unit>(Channel.CONFLATED)

    init {
        scope.launch {
            for (poke in pokes) {
                // Every poke within the wait starts it again.
                while (withTimeoutOrNull(waitMs) { pokes.receive() } != null) Unit
                try {
                    sync()
                } catch (e: CancellationException) {
                    // Rethrown so that cancelling the scope ends the loop rather than being passed
                    // to onError.
                    throw e
                } catch (e: Exception) {
                    onError(e)
                }
            }
        }
    }

    fun poke() {
        // Does not suspend, and merges with any poke not yet received.
        pokes.trySend(Unit)
    }
}
