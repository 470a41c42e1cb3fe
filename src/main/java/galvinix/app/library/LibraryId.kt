/*
 * Wraps a library id string; "local" marks this computer's own library.
 */
package galvinix.app.library

/** Names a library: this computer's own, or a shared one by its sharer's id. */
@JvmInline
value class LibraryId(val value: String) {
    /**
     * The comparison is by value, so any LibraryId("local") counts as local.
     */
    val isLocal: Boolean get() = this == LOCAL

    companion object {
        val LOCAL = LibraryId("local")
    }
}
