/*
 * Turns a library's reach into the picker's look and into the reason it cannot be opened.
 */
package galvinix.app.share

/** How the reach of the active library is shown. */
object LibraryReach {
    /** What the picker shows for the active library: this computer, or how its sharer answers. */
    enum class Look { LOCAL, CHECKING, REACHABLE, UNREACHABLE, NEEDS_CODE }

    /**
     * This relies on Look having a constant named for every Reach value; a Reach with no Look of
     * the same name would make valueOf throw.
     */
    fun look(remote: Boolean, reach: Reach): Look = if (!remote) Look.LOCAL else Look.valueOf(reach.name)

    /** Null while the library can be opened. */
    fun away(reach: Reach): Away? = when (reach) {
        Reach.UNREACHABLE -> Away.UNREACHABLE
        Reach.NEEDS_CODE -> Away.NEEDS_CODE
        // Checking still counts as openable, so a library is not shown as away while its check is
        // running.
        Reach.CHECKING, Reach.REACHABLE -> null
    }
}
