/*
 * Counts running syncs and skips any that start while the hold is up, recording the miss so
 * onRelease fires once when the hold falls. awaitIdle lets the hold's owner wait out syncs already
 * under way.
 */
package galvinix.app.backup

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Keeps syncs from running while [holds] is true (a backup is written, or a load can still be
 * undone); a sync asked for meanwhile is not run, and [onRelease] is called when the hold ends.
 */
class SyncHold(scope: CoroutineScope, private val holds: StateFlow<Boolean>, private val onRelease: () -> Unit) {
    private val running = MutableStateFlow(0)

    @Volatile private var missed = false

    init {
        scope.launch {
            // onRelease is called only when the hold falls after a missed sync; a hold that ends
            // with nothing skipped calls nothing.
            holds.collect { held ->
                if (!held && missed) {
                    missed = false
                    onRelease()
                }
            }
        }
    }

    /** Runs [block] unless held. */
    suspend fun run(block: suspend () -> Unit) {
        // Counted before the hold is read, so awaitIdle after raising the hold cannot miss it.
        running.update { it + 1 }
        try {
            if (holds.value) missed = true else block()
        } finally {
            running.update { it - 1 }
        }
    }

    /** Waits until no block runs. */
    suspend fun awaitIdle() {
        // Returns at once when the count is already zero.
        running.first { it == 0 }
    }
}
