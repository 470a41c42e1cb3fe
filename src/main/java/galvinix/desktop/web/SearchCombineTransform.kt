package galvinix.desktop.web

import galvinix.app.library.Library
import galvinix.app.share.FoundLibrary
import galvinix.app.share.Reach

// Gathers the known libraries, the active library's id, the found libraries
// and the search state into one list.
class SearchCombineTransform {
    /**
     * Only the active library's id goes in, so changes to its other fields leave the list equal.
     */
    suspend operator fun invoke(
        known: List<Triple<String, String, Reach>>,
        active: Library,
        found: List<FoundLibrary>,
        searching: Boolean
    ) = listOf(known, active.id, found, searching)
}
