package galvinix.desktop.web

import galvinix.app.library.LibraryId
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

// Always announces a libraries change; announces a library change only when
// the active library differs from the one seen last.
class LibrariesChangedCollector(
    private val events: Events,
    private val was: Ref.ObjectRef<LibraryId>,
) : FlowCollector<List<Any?>> {
    override suspend fun emit(value: List<Any?>) {
        events.publish("libraries", "{}")
        // Reads the current active library rather than the emitted list, so the check reflects
        // state at emit time.
        val now = events.app.libraries.active.value.id
        // was is a shared reference, so the last seen id persists across emissions.
        if (now != was.element) { was.element = now; events.publish("library", "{}") }
    }
}
