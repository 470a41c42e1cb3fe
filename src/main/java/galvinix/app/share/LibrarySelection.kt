/*
 * Builds the library picker rows from the remembered libraries and those heard on the network,
 * marking the active one.
 */
package galvinix.app.share

import galvinix.app.library.LibraryId

/** The rows of the library picker. */
object LibrarySelection {
    /** A picker row. [name] is null for this computer; [found] is the network's answer for it, when it is heard now. */
    data class Row(
        val id: LibraryId,
        val name: String?,
        val active: Boolean,
        val found: FoundLibrary?,
        val away: Away?,
    )

    /**
     * This computer first, then the remembered libraries in their order, then the libraries heard
     * on the network that were never paired. A remembered library heard now is not shown as
     * unreachable: it is there to be tried.
     */
    fun rows(remembered: List<Remembered>, found: List<FoundLibrary>, active: LibraryId): List<Row> {
        /**
         * Network answers by id, so each remembered library can find its own.
         */
        val heard = found.associateBy { it.id }
        /**
         * Ids already paired, kept out of the rows for libraries heard only on the network.
         */
        val known = remembered.map { it.id.value }.toSet()
        return listOf(Row(LibraryId.LOCAL, null, active.isLocal, null, null)) +
            remembered.map { r ->
                val f = heard[r.id.value]
                // An unreachable library that is heard now shows no away. A library that needs a
                // code still shows NEEDS_CODE even when heard.
                val away = LibraryReach.away(r.reach)?.takeUnless { it == Away.UNREACHABLE && f != null }
                Row(r.id, r.name, r.id == active, f, away)
            } +
            found.filter { it.id !in known }.map { f ->
                val id = LibraryId(f.id)
                // A library that has never been paired shows no away, since it has no reach yet.
                Row(id, f.name, id == active, f, null)
            }
    }

    /** The picker opens while searching for libraries, or while a shared one is open. */
    fun arrow(searching: Boolean, remote: Boolean): Boolean = searching || remote
}
