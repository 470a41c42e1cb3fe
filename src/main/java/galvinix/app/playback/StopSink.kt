/*
 * Defines the stops sink and a version that writes each stop into the marks of its own library,
 * off the caller's thread.
 */
package galvinix.app.playback

import galvinix.app.data.StopEntity
import galvinix.app.library.LibraryId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Takes the stops that the trace records. */
fun interface StopSink {
    fun add(library: LibraryId, stop: StopEntity)
}

/** Where a library keeps its stops (its marks). */
interface StopStore {
    /**
     * Stores a stop and returns a Long for it.
     */
    suspend fun addStop(stop: StopEntity): Long
}

/** Writes each stop into its library's marks on [scope]; stops of an unknown library are dropped. */
class LibraryStopSink(
    private val marksOf: (LibraryId) -> StopStore?,
    private val scope: CoroutineScope,
) : StopSink {
    override fun add(library: LibraryId, stop: StopEntity) {
        // The store is looked up inside the coroutine, so add returns at once, and a library with
        // no store writes nothing.
        scope.launch { marksOf(library)?.addStop(stop) }
    }
}
