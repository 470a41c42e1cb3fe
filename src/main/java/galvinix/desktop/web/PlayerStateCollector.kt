package galvinix.desktop.web

import galvinix.app.playback.PlayerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

// Publishes the player state when the throttle allows it. Otherwise a
// [late] job re-checks the current state after ~1 s, so the last change
// is not lost. Each new emission cancels the pending job.
internal class PlayerStateCollector(
    private val late: Ref.ObjectRef<Job?>,
    private val throttle: PlayerThrottle,
    private val events: Events,
    private val scope: CoroutineScope
) : FlowCollector<PlayerState> {
    override suspend fun emit(s: PlayerState) {
        // Cancel first so at most one delayed re-check is pending and an older one never publishes
        // after a newer emission.
        late.element?.cancel()
        if (throttle.allow(s)) {
            events.publish("player", events.player(s))
        } else {
            late.element = scope.launch {
                delay(1000)
                // Reads the live controller state, not the captured s, so the delayed publish
                // carries the latest value.
                val now = events.app.playback.controller.state.value
                if (throttle.allow(now)) events.publish("player", events.player(now))
            }
        }
    }
}
