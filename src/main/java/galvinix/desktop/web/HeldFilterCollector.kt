/*
 * A filtering collector used by HeldEventFlow: held player events go on to the downstream
 * collector, and every other value is dropped.
 */
package galvinix.desktop.web

import galvinix.app.playback.PlayerEvent
import kotlinx.coroutines.flow.FlowCollector

// Passes on only PlayerEvent.Held values.
class HeldFilterCollector(
    private val downstream: FlowCollector<Any?>,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) { if (value is PlayerEvent.Held) downstream.emit(value) }
}
