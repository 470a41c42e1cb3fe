/*
 * Keeps the known libraries and the active one in two state flows. The local library is always
 * first in the list, and it stays active until setActive picks another.
 */
package galvinix.app.library

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The libraries this device knows, this computer's own first, and the one open now. */
class Libraries(private val local: LocalLibrary) {
    private val all = MutableStateFlow<List<Library>>(listOf(local))
    private val open = MutableStateFlow<Library>(local)

    val active: StateFlow<Library> = open.asStateFlow()

    val known: StateFlow<List<Library>> = all.asStateFlow()

    fun byId(id: LibraryId): Library? = known.value.firstOrNull { it.id == id }

    fun setActive(library: Library) {
        open.value = library
    }

    /** The shared libraries this device paired with, after its own. */
    fun setRemotes(remotes: List<Library>) {
        // Replaces all remotes at once; the local library stays first.
        all.value = listOf(local) + remotes
    }
}
