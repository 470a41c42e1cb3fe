package galvinix.desktop.web

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Filters the upstream down to PlayerEvent.Held values.
class HeldEventFlow(
    private val upstream: Flow<*>,
) : Flow<Any?> {
    /**
     * Typed Any?, though every emitted value is a PlayerEvent.Held.
     */
    override suspend fun collect(collector: FlowCollector<Any?>) {
        upstream.collect(HeldFilterCollector(collector))
    }
}
